package util;

import java.util.HashMap;
import java.util.Map;

/**
 * Almacena la correspondencia entre algunos OID y sus nombres.
 */
public class OidMap {

    /**
     * Created eagerly during class initialization, which the JVM runs once, so every caller shares
     * this single map.
     */
    private static final OidMap instance = new OidMap();

    private final Map<String, String> oids = new HashMap<>();

    private OidMap() {
        oids.put("2.5.4.13", "Description");
        oids.put("2.5.4.42", "GIVENNAME");
        oids.put("2.5.4.43", "INITIALS");
        oids.put("2.5.4.44", "GENERATION");
        oids.put("2.5.4.46", "DNQUALIFIER");
        oids.put("1.3.6.1.4.1.42.2.11.2.1", "IP");
        oids.put("1.2.840.113549.1.9.1", "EMAILADDRESS");
    }

    /**
     * Returns the internal mutable HashMap, not a copy. Changes through it are seen by every user
     * of the instance and are not synchronized.
     */
    public Map<String, String> getOids() {
        return oids;
    }

    /**
     * Obtiene la instancia del mapa de OIDs
     * @return Mapa de OIDs
     */
    public static OidMap getInstance() {
        return instance;
    }
}
