package com.ixmedex.doodlejumpandroid;

/**
 * Details of one store product, as reported to native with Msg_IAP_ProductSkuStatus.
 */
public class SkuData {
	public String sku;
	public String title;
	public String description;
	/**
	 * Price as the store formats it, currency included, for example "$2.99".
	 */
	public String price;
}
