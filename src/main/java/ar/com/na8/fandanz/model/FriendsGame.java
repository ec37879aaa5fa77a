/*
 * Declares what a game between a creator and a rival exposes: its id, song, players, status, date
 * and a per-user pending check.
 */
package ar.com.na8.fandanz.model;

import java.util.Date;

public interface FriendsGame {
    String getValorId();
    String getSongTitle();
    User getCreador();
    User getRival();
    Song getSong();
    int getStatus();
    boolean soyPendiente(int myUserId);
    Date getFecha();
    String getFechaFormateada();

}
