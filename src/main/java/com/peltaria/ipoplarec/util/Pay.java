/*
 * Each Pay captures the user name, amount and order id at construction. pay() hands them to
 * PaymentService, shows a short toast saying whether the payment completed, and returns the same
 * boolean.
 */
package com.peltaria.ipoplarec.util;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import payment.PaymentService;

/**
 * 发起支付: hands the order to the payment service and tells the user the outcome. The caller may
 * finish the activity right after pay(), so only the application context is kept.
 */
public class Pay {
	private Context context;
	private String username;
	private String amount;
	private String orderId;

	public Pay(Activity activity, String username, String amount, String orderId) {
		this.context = activity.getApplicationContext();
		this.username = username;
		this.amount = amount;
		this.orderId = orderId;
	}

	/** Returns true only when the payment went through. */
	public boolean pay() {
		// The service takes the order id first and the user name last, the reverse of the
		// constructor's order, so the arguments are passed reordered.
		boolean paid = PaymentService.pay(orderId, amount, username);
		Toast.makeText(context, paid ? "支付成功" : "支付未完成", Toast.LENGTH_SHORT).show();
		return paid;
	}
}
