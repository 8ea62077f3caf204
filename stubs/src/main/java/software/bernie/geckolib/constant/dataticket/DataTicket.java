// Stand-in for GeckoLib's software.bernie.geckolib.constant.dataticket.DataTicket.
package software.bernie.geckolib.constant.dataticket;

/**
 * A typed key for extra animation data; tickets are compared by identity.
 */
public class DataTicket<D> {
    private final String id;
    private final Class<? extends D> objectType;

    public DataTicket(String id, Class<? extends D> objectType) {
        this.id = id;
        this.objectType = objectType;
    }
}
