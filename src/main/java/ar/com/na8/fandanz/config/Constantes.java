package ar.com.na8.fandanz.config;

import java.util.HashMap;
import java.util.Map;

/**
 * App settings. The Twitter consumer key and secret hold no real key: they are read from
 * twitter4j's own system properties, with placeholder values that the Twitter stand-in accepts.
 */
public class Constantes {

	public static final String TWITTER_CONSUMER_KEY = System.getProperty("twitter4j.oauth.consumerKey", "stand-in-consumer-key");
	public static final String TWITTER_CONSUMER_SECRET = System.getProperty("twitter4j.oauth.consumerSecret", "stand-in-consumer-secret");

	/** The kind of dance that is started once the interstitial ad is gone. */
	public enum TIPO_BAILE {
		DUELO, PAREJA
	}

	/** Play Games achievement id of each reto (badge), by reto id: placeholder ids, one per reto 1..100. */
	public static final Map<Integer, String> ID_LOGRO_GAMES_SERVICES = new HashMap<Integer, String>();
	static {
		for (int idreto = 1; idreto <= 100; idreto++) {
			ID_LOGRO_GAMES_SERVICES.put(idreto, "logro_" + idreto);
		}
	}
}
