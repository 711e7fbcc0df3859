/*
 * Binder interface through which a listener receives the list of articles.
 */
package su.zenlebex.client494_Bizon.service;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

import su.zenlebex.client494_Bizon.model.Article;

public interface UpdateListener extends IInterface {
    void onArticles(List<Article> articles) throws RemoteException;
}
