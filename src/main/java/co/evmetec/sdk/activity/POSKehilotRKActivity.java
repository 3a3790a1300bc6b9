package co.evmetec.sdk.activity;

/**
 * The card screen as the POS main screen opens it: the same as RKActivity.
 */
public class POSKehilotRKActivity extends RKActivity {
}
