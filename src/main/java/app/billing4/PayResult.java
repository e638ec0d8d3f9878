package app.billing4;

/**
 * The answer of an AliPay payment, read from its "key={value};" text: the result status code
 * ("9000" paid, "8000" in process, "6001" cancelled, ...), the memo and the result, with the sku
 * that was paid for.
 */
public final class PayResult {
    public final String resultStatus;
    public final String memo;
    public final String result;
    public final String sku;

    public PayResult(String payResultText, String sku) {
        this.resultStatus = valueOf(payResultText, "resultStatus");
        this.memo = valueOf(payResultText, "memo");
        this.result = valueOf(payResultText, "result");
        this.sku = sku;
    }

    private static String valueOf(String text, String key) {
        if (text == null) {
            return null;
        }
        for (String part : text.split(";")) {
            if (part.startsWith(key + "={") && part.endsWith("}")) {
                return part.substring(key.length() + 2, part.length() - 1);
            }
        }
        return null;
    }
}
