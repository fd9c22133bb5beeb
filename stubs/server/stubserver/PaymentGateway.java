// Stand-in for the app's server (api.example), used for running and testing here.
// The card billing service behind do_pay_token_new.php. No billing service can be had here, so the
// stand-in's own gateway declines every charge; only a test may put an approving one in its place.
package stubserver;

public interface PaymentGateway {
    /** Charges amount euro to the card behind token; true only when the money was taken. */
    boolean charge(String token, String cvv, float amount, String reference);

    PaymentGateway DECLINE_ALL = (token, cvv, amount, reference) -> false;
}
