package su.zenlebex.client494_Bizon.taxometr;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

public class TaxometrResult {
    public final List<String> details;
    private final BigDecimal amount;

    public TaxometrResult(BigDecimal amount, List<String> details) {
        this.amount = amount;
        this.details = details;
    }

    /** The fare to take: the server total rounded up to whole units. */
    public BigDecimal getTotal() {
        return getServerTotal().setScale(0, RoundingMode.CEILING);
    }

    public BigDecimal getServerTotal() {
        return amount.setScale(2, RoundingMode.HALF_UP);
    }
}
