/*
 * Bridges the SDK's wallet balance callback to the Flutter Result it was built with, and onResult
 * replies on that Result with either an error or a success.
 */
package results;

import com.zb.live.sdk.WalletBalance;
import com.zb.live.sdk.WalletBalanceCallback;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

/** Answers Dart's getWalletBalance once: {diamond, diamondDebt}, or the SDK's code as an error. */
public final class BalanceResultHandler implements WalletBalanceCallback {
  public final MethodChannel.Result result;

  public BalanceResultHandler(MethodChannel.Result result) {
    this.result = result;
  }

  @Override public void onResult(int code, String message, WalletBalance balance) {
    // A null balance fails even when code is 0, so the error then carries code "0" and the SDK's
    // message.
    if (code != 0 || balance == null) {
      result.error(String.valueOf(code), message, null);
      return;
    }
    HashMap<String, Object> response = new HashMap<>();
    response.put("diamond", balance.getDiamond());
    response.put("diamondDebt", balance.getDiamondDebt());
    result.success(response);
  }
}
