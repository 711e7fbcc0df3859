package su.zenlebex.client494_Bizon.service;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client494_Bizon.R;

/**
 * Voice announcements (through the player) and alert sounds (through the alerts).
 */
public class Sound {
    private static final int[] DIGITS = {R.raw.n0, R.raw.n1, R.raw.n2, R.raw.n3, R.raw.n4,
            R.raw.n5, R.raw.n6, R.raw.n7, R.raw.n8, R.raw.n9};

    public final Phrases phrases = new Phrases();
    private final SkatService service;

    Sound(SkatService service) {
        this.service = service;
        service.player.load(DIGITS);
        service.player.load(R.raw.hello, R.raw.price, R.raw.thanks, R.raw.rub);
        service.alerts.load(R.raw.ordersound);
    }

    public void play(int resId) {
        service.player.play(resId);
    }

    /** Drops what is queued and plays the clip at once. */
    public void playNow(int resId) {
        service.player.stop();
        service.player.play(resId);
    }

    public void playAll(List<Integer> resIds) {
        for (int _resId : resIds) {
            service.player.play(_resId);
        }
    }

    /** Plays the alert clip of that name from res/raw (the name in lower case). */
    public void playSound(String name) {
        int _resId = service.getResources().getIdentifier(name.toLowerCase(), "raw", service.getPackageName());
        if (_resId != 0) service.alerts.play(_resId);
    }

    public static class Phrases {
        public int hello() {
            return R.raw.hello;
        }

        public int price() {
            return R.raw.price;
        }

        public int thanks() {
            return R.raw.thanks;
        }

        /** The amount in whole units, digit by digit, then the currency. */
        public List<Integer> amount(double value) {
            List<Integer> _phrases = new ArrayList<>();
            for (char _digit : Long.toString(Math.round(value)).toCharArray()) {
                _phrases.add(DIGITS[_digit - '0']);
            }
            _phrases.add(R.raw.rub);
            return _phrases;
        }
    }
}
