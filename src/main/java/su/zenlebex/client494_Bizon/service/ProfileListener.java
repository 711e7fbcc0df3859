/*
 * Binder callback type with no methods beyond IInterface's asBinder.
 */
package su.zenlebex.client494_Bizon.service;

import android.os.IInterface;

public interface ProfileListener extends IInterface {
}
