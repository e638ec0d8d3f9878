/*
 * Registers the store's stand-in servers with LocalServers: the voucher service (always refuses)
 * and the vendor payment server (answers unpaid). The payment server's host is the one that
 * app.api.ApiRepository names.
 */
package server;

final class StoreServers {
    private StoreServers() {
    }

    static void register() {
        LocalServers.register("cloud.example/vouchers", new VoucherServer());
        LocalServers.register("payment.cloud.example", new PaymentServer());
    }
}
