package app.billing4;

/**
 * A row of the Purchase table: the purchase as the billing service reported it, its signature,
 * and the row id (0 until Room assigns one).
 */
public final class Purchase {
    public final String purchaseInfo;
    public final String signature;
    public int id;

    public Purchase(String purchaseInfo, String signature) {
        this.purchaseInfo = purchaseInfo;
        this.signature = signature;
    }
}
