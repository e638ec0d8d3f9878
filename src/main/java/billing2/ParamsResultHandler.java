package billing2;

import app.billing.ResultCallback;

import fa.t_2;

public final class ParamsResultHandler implements t_2 {
  public final PurchaseHandler controller;
  public final z2.j_2 params;

  @Override
  public final void a(ua.a_2.a_3 emitter) {
    PurchaseHandler controller = this.controller;
    z2.j_2 params = this.params;
    qb.i_2.e(controller, "this$0");
    qb.i_2.e(params, "$params");

    controller.client.c(params, new ResultCallback(3, controller, emitter));
  }

  public ParamsResultHandler(PurchaseHandler controller, z2.j_2 params) {
    this.controller = controller;
    this.params = params;
  }

}
