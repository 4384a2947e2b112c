// Stand-in for the online payment service: records each payment request and answers unpaid unless a test says otherwise.
package payment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PaymentService {

	/** One payment request as the service received it. */
	public static class Request {
		public final String orderId;
		public final String amount;
		public final String username;

		Request(String orderId, String amount, String username) {
			this.orderId = orderId;
			this.amount = amount;
			this.username = username;
		}
	}

	private static final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
	private static volatile boolean answerPaid;

	/** Only tests call this; without it every payment stays unpaid. */
	public static void setAnswerPaidForTests(boolean paid) {
		answerPaid = paid;
	}

	/** The requests received so far, oldest first (tests may clear it). */
	public static List<Request> getRequests() {
		return requests;
	}

	/** Asks to pay amount for orderId on behalf of username; true only when the payment went through. */
	public static boolean pay(String orderId, String amount, String username) {
		requests.add(new Request(orderId, amount, username));
		return answerPaid;
	}
}
