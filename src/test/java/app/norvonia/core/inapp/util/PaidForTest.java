package app.norvonia.core.inapp.util;

/** Test code only: the billing stand-in's paid path, a product the billing service reports as bought. */
public final class PaidForTest {
	public static void pay(String sku) {
		IabHelper.PAID_SKUS_FOR_TEST.add(sku);
	}

	public static void refund(String sku) {
		IabHelper.PAID_SKUS_FOR_TEST.remove(sku);
	}
}
