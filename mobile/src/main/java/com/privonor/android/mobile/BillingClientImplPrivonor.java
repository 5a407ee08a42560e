/*
 * Implements a billing client on top of the store, inventory and payments modules, serving product
 * queries, purchase flows, consumption, validation and purchase queries through listener
 * callbacks. One volatile connection-state object holds everything a session needs: the auth
 * future, the store and purchase managers, an optional event manager, cached product requests and
 * any pending purchases query. Readers take that state without a lock, while multi-step
 * transitions run under synchronized(this). Most operations first call authenticateAsync, which
 * moves Connected into an authenticated state and shares one auth future among callers. Background
 * steps run on the thread pool's executor, and results are posted to the main thread only if the
 * client is still open by then. startConnection must reach Connected before authentication can
 * succeed, and endConnection ends the session.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.privonor.android.inventory.XInventory;
import com.privonor.android.payments.CustomDomainConfig;
import com.privonor.android.payments.PayStationDomainConfig;
import com.privonor.android.payments.XPayments;
import com.privonor.android.payments.caching.PayStationCache;
import com.privonor.android.payments.data.AccessToken;
import com.privonor.android.payments.entity.response.InvoicesDataResponse;
import com.privonor.android.payments.ui.ActivityOrientationLock;
import com.privonor.android.payments.ui.utils.BrowserUtils;
import com.privonor.android.payments.ui.utils.NavigationEvent;
import com.privonor.android.payments.ui.utils.NavigationEventManager;
import com.privonor.android.store.entity.request.payment.BrowserType;
import com.privonor.android.store.entity.request.payment.CustomParameters;
import com.privonor.android.store.entity.request.payment.DesktopSettings;
import com.privonor.android.store.entity.request.payment.InstallSource;
import com.privonor.android.store.entity.request.payment.PaymentOptions;
import com.privonor.android.store.entity.request.payment.PaymentProjectSettings;
import com.privonor.android.store.entity.request.payment.SDKTokenSettings;
import com.privonor.android.store.entity.request.payment.SettingsRedirectPolicy;
import com.privonor.android.store.entity.request.payment.Solution;
import com.privonor.android.store.entity.request.payment.TrackingId;
import com.privonor.android.store.entity.request.payment.UiProjectSetting;
import com.privonor.android.store.entity.response.order.OrderResponse;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.val;

/**
 * Billing client backed by the Privonor store and payments modules. The connection state moves
 * Disconnected → Connecting → Connected → Authenticated → AuthenticatedWithProducts, and Closed is
 * terminal. Most public methods return at once and deliver their result later on the main thread;
 * that delivery is skipped if the client has been closed by then.
 */
final class BillingClientImplPrivonor extends IBillingClientImpl {

	/**
	 * Volatile, so any thread sees the latest state without locking. Transitions that read the
	 * state and then replace it hold the instance lock, so two of them can't interleave.
	 * Authentication, product queries, purchase queries, connection start and connection end all
	 * do this. The client starts Disconnected.
	 */
	@NonNull private volatile IBillingConnectionStatePrivonor connectionState = BillingConnectionStatePrivonor.Disconnected.getInstance();
	/**
	 * Supplies the authentication settings, the project ID and the optional events configuration.
	 * Whether events are configured decides which purchase manager authenticateAsync builds.
	 */
	@NonNull private final Config.Integration.Privonor integration;
	/**
	 * Its executor runs every background step and chained callback. endConnection calls
	 * shutdownNow on it, after which the executor rejects new submissions.
	 */
	@NonNull private final ThreadPool threadPool;
	/**
	 * Built from the application context in the constructor and handed to each event manager that
	 * authenticateAsync creates.
	 */
	@NonNull private final FocusMonitor focusMonitor;

	/**
	 * Starts a payment for an existing payment token, without creating an order first. It returns
	 * OK at once, or SERVICE_DISCONNECTED when closed, or a cancelled result when the canceller
	 * has already fired. The real outcome arrives later through onPurchasesUpdated. Steps:
	 * authenticate, open a proxy activity that launches the payment screen, and when it closes ask
	 * the server for the invoice status. A finished invoice is then turned into purchases by
	 * looking up its completed order.
	 */
	@UiThread
	@Override
	@NonNull
	public BillingResult launchBillingFlow(@NonNull Activity activity, @NonNull BillingFlowTokenParams params) {
		if (getBillingConnectionStateInternal().isClosed()) {
			return BillingResultHelper.SERVICE_DISCONNECTED;
		}

		val commonConfig = getConfig().getCommon();
		val paymentsConfig = getConfig().getPayments();
		val eventListeners = paymentsConfig.getEventListeners();

		// The stopwatch exists only when debug is enabled. Every profiling callback below checks
		// it for null, so nothing is timed with debug off.
		val watch = (!commonConfig.isDebugEnabled() ? null : new StartStopWatch());
		final boolean sandboxEnabled = commonConfig.isSandboxEnabled();
		val token = params.getPaymentToken();
		Logger.debug("[LaunchBillingFlow] Sandbox: " + sandboxEnabled + " Token: " + token);

		// Built lazily because the message is only needed when a cancellation is reported. The
		// final handler swaps the shared USER_CANCELED result for this one, so the token shows up
		// in the debug message.
		val getUserCancelledError = (Supplier<Error>) () -> Error.of("Payment flow using token has been cancelled (token=%s)", token);

		val canceller = params.getCanceller();
		// A canceller that fired before the call returns immediately with code 1. That is the same
		// code the completion handler treats as a cancellation, but here no listener is called.
		if (canceller != null && canceller.isCancelled()) {
			return getUserCancelledError.get().toBillingResult(1);
		}
		// Bridges the caller's canceller to the retry scheduler, so cancelling later stops pending
		// invoice-status and order-detail retries. Without a canceller, retries run until their
		// policy is exhausted.
		val retryCanceller =
			Optional.ofNullable(canceller)
				.map(canceller_ -> {
					val retryCanceller_ = new AsyncRetryScheduler.Canceller();
					canceller.setCallback(retryCanceller_::cancel);
					return retryCanceller_;
				})
				.orElse(null);

		// Reuses the in-flight authentication future when there is one. A failure here
		// short-circuits straight to the error branch below.
		val authFuture = authenticateAsync(watch != null ? (watch_ -> watch_.stop("[LaunchBillingFlow] Authenticated", Logger::verbose)) : null);

		// The follow-up runs on the main thread because it starts activities and builds payment
		// intents.
		FutureUtils.ifCompleted(
			authFuture,
			(either) -> scheduleOnMainThread(() -> {
				// Collects the single outcome of this flow: either a BillingResult error, or the
				// definitive invoice with its purchases. Every branch below must complete it,
				// otherwise no listener is ever called.
				val newFuture = new CompletableFuture<Either<BillingResult, Pair<Server.OrderStatusInfo.Invoice, List<Purchase>>>>();

				either.voidFold(
					err -> FutureUtils.completeAsLeft(newFuture, err),
					ignored -> {
						Logger.debug("[LaunchBillingFlow] Warming up the payments module..");
						// Builds and discards an intent with a placeholder token only to
						// initialise the payments module before the real launch. Any exception is
						// ignored, because the real intent is built later in any case.
						try {
							new XPayments.IntentBuilder(activity)
								.accessToken(new AccessToken("dummy"))
								.isSandbox(sandboxEnabled)
								.setPayStationClosedCallback((didCompletePayment) -> {})
								.build();
						} catch (Exception ignored2) {}

						// Read again because the state may have changed between authentication
						// finishing and this main-thread step. The client may have been closed, or
						// reset to Connected after an auth failure.
						val connectionState_ = getBillingConnectionStateInternal();
						if (connectionState_.isAuthenticated()) {
							val paymentToken = new AccessToken(params.getPaymentToken());
							// May replace the configured activity kind with one better suited to
							// the device. The adjusted value drives the intent and is stored in
							// the OrderInfo built later.
							val paymentActivity = ActivityUtils.adjustForOptimalActivity(activity, paymentsConfig.getActivity());

							val maybeLoadedListener = Optional.ofNullable(eventListeners).flatMap(eventListeners_ -> Optional.ofNullable(eventListeners_.getLoadedListener()));
							// Wraps the app's loaded listener so it fires once the payment page
							// stops loading, whether loading finished, failed or was aborted.
							val maybeNavigationEventListener = maybeLoadedListener.map(loadedListener -> (NavigationEventManager.IEventListener)navigationEvent -> {
								if (navigationEvent instanceof NavigationEvent.LoadingFinished ||
									navigationEvent instanceof NavigationEvent.LoadingFailed ||
									navigationEvent instanceof NavigationEvent.LoadingAborted
								) {
									scheduleOnMainThread(loadedListener::onLoaded);
								}
							});

							// A fresh nonce registers this flow as in progress. It must be
							// unregistered on every exit path, and both the close callback and the
							// catch block do so.
							final val paymentNonce = UUID.randomUUID().toString();
							try {
								PaymentFlowRegistry.registerPayment(paymentNonce, PaymentFlowRegistry.NonceType.NON_TAGGED);

								// The proxy activity hosts the payment screen, so its result is
								// collected here through the listener rather than through the
								// caller's own onActivityResult.
								ProxyActivity.open(activity, new ProxyActivity.IListener() {
									// The activity parameter is the proxy and shadows the caller's
									// activity. The payment intent is therefore started from the
									// proxy and returns its result there.
									@Override
									public void onProxyActivityOpened(@NonNull Activity activity) {
										Logger.debug("Starting a proxy activity for payment (token=%s activity=%s)", token, paymentActivity);

										maybeNavigationEventListener.ifPresent(NavigationEventManager::addListener);

										val redirectUrl = makePaymentRedirectUrl(activity, paymentsConfig);
										val paymentIntentBuilder = XPayments.createIntentBuilder(activity)
											.accessToken(paymentToken)
											.isSandbox(sandboxEnabled);
										if (redirectUrl.scheme != null) {
											paymentIntentBuilder.setRedirectUriScheme(redirectUrl.scheme);
										}
										if (redirectUrl.host != null) {
											paymentIntentBuilder.setRedirectUriHost(redirectUrl.host);
										}
										paymentIntentBuilder.setActivityType(ActivityUtils.convActivityToActivityType(paymentActivity));
										paymentIntentBuilder.setForceSystemBrowser(paymentActivity.isSystem());
										paymentIntentBuilder.setActivityOrientationLock(
											Optional.ofNullable(paymentsConfig.getActivityOrientationLock())
												.flatMap(activityOrientationLock -> {
													// Maps the configured lock: 0 gives portrait, 1
													// gives landscape. Null or any other value leaves
													// the orientation unlocked.
													switch (activityOrientationLock) {
														case 0:
															return Optional.of(ActivityOrientationLock.PORTRAIT);
														case 1:
															return Optional.of(ActivityOrientationLock.LANDSCAPE);
														default:
															return Optional.empty();
													}
												})
												.orElse(null)
										);
										paymentIntentBuilder.setTrustedWebActivityImage(
											paymentActivity.mapIfTrustedWebActivity(ActivityUtils::convertTWAActivityToImage)
										);
										val paymentIntent = paymentIntentBuilder.build();

										// The request code lets onProxyActivityClosed tell this
										// payment's result apart from any other result the proxy
										// might receive.
										activity.startActivityForResult(paymentIntent, RC_PRIVONOR_PAYMENT);
										if (eventListeners != null && eventListeners.getOpenedListener() != null) {
											scheduleOnMainThread(() -> {
												eventListeners.getOpenedListener().onOpened();
											});
										}
									}

									@Override
									public void onProxyActivityClosed(@Nullable ProxyActivity.Result result) {
										// Done first, so the nonce is released even if a later
										// step throws.
										PaymentFlowRegistry.unregisterPayment(paymentNonce);

										// These two locals decide the next step. The expected
										// invoice ID narrows the server answer to one invoice, and
										// the flag says whether the server must be asked at all.
										Optional<Long> maybeExpectedInvoiceId = Optional.empty();
										boolean queryInvoiceStatusExplicitly = false;

										// A matching request code always leads to a server query,
										// whatever status the payment screen reported. The parsed
										// result only contributes the expected invoice ID.
										if (result != null && result.getRequestCode() == RC_PRIVONOR_PAYMENT) {
											Logger.debug(
												"Proxy activity received a payment result (resultCode=%d resultData=%s)",
												result.getCode(),
												result.getData()
											);

											XPayments.Result paymentResult = null;
											try {
												paymentResult = XPayments.Result.fromResultIntent(result.getData());
											} catch (Exception err) {
												Logger.errorD(err, "Failed to parse the payment activity's result for a billing flow with the token (token=%s)", token);
											}

											maybeExpectedInvoiceId = Optional.ofNullable(paymentResult)
												.flatMap(MiscUtils::extractInvoiceIdFromResult);
											queryInvoiceStatusExplicitly = true;
										} else if (result != null) {
											Logger.errorD(
												"Payments activity returned an unexpected request code (expected=%d actual=%d token=%s)",
												RC_PRIVONOR_PAYMENT,
												result.getRequestCode(),
												token
											);
											FutureUtils.completeAsLeft(
												newFuture,
												Error.of("Payments activity closed unexpectedly (unexpected request code)").toBillingResult()
											);
										} else {
											// A null result means the proxy closed without a
											// payment result. The server is asked what happened,
											// with no expected invoice ID.
											Logger.errorD("Payments activity closed unexpectedly, checking invoice status with the server (token=%s)..", token);
											queryInvoiceStatusExplicitly = true;
										}

										if (queryInvoiceStatusExplicitly) {
											// Uses the pending-order-status override from the
											// retry policies when set, otherwise the default
											// profile. The same policy also governs the
											// order-details query below.
											val retryPolicy =
												AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(
													commonConfig.getRetryPolicies(), RetryPolicies::getPendingOrderStatusQueryRetryProfileOverride,
													RetryProfile::getDefault
												);
											val maybeExpectedInvoiceId_ = maybeExpectedInvoiceId;
											// Used once all retries fail. It yields code 6 when
											// cancellation reasons are enabled, otherwise code 1,
											// which the final handler reports as a cancellation.
											Supplier<BillingResult> onRetriesExhausted = () -> Error.of(
												"Payment flow has failed because invoice status couldn't be queried (expected_invoice_id=%s token=%s)",
												maybeExpectedInvoiceId_.map(String::valueOf).orElse("n/a"),
												paymentToken
											).toBillingResult(
												paymentsConfig.isQueryCancellationReasonEnabled() ? 6 : 1
											);

											val invoiceStatusFuture =
												BillingClientImplPrivonor.queryInvoiceStatusAsync(
													paymentToken, maybeExpectedInvoiceId.orElse(null), sandboxEnabled,
													retryPolicy, retryCanceller, onRetriesExhausted, threadPool
												);

											FutureUtils.voidFold(
												invoiceStatusFuture,
												billingResult -> {
													// Only codes other than 1 are logged as errors. Code
													// 1 is the ordinary cancellation outcome, so it only
													// produces a warning.
													if (billingResult.getResponseCode() != 1) {
														Logger.errorD(billingResult.toString());
													} else {
														Logger.warnD("Invoice status query failed: %s", billingResult.toString());
													}
													FutureUtils.completeAsLeft(newFuture, billingResult);
												},
												invoice -> {
													XPayments.Status paymentStatus = XPayments.Status.UNKNOWN;
													// DONE maps to completed and CANCELED to cancelled.
													// Any other definitive status stays UNKNOWN and goes
													// down the failure branches below, just like a
													// cancellation.
													switch (invoice.getStatus()) {
														case DONE:
															paymentStatus = XPayments.Status.COMPLETED;
															break;
														case CANCELED:
															paymentStatus = XPayments.Status.CANCELLED;
															break;
														default:
															Logger.debug("Unexpected invoice status: " + invoice.getStatus());
													}

													if (paymentStatus == XPayments.Status.COMPLETED) {
														// Success!
														OptionalUtils.voidFold(
															invoice.getCompletedOrderId(),
															orderId -> {
																// A completed invoice carries only the order ID. The
																// order details supply the SKU and quantity, and the
																// lookup is retried with the same policy and
																// canceller.
																val orderDetailsFuture =
																	FutureUtils.runWithRetry(
																		() ->
																			FutureUtils.mapLeft(
																				Server.queryOrderDetailsAsync(
																					orderId.intValue(),
																					integration.getAuthentication().getProjectId(),
																					paymentToken,
																					threadPool.getExecutorService()
																				),
																				Error::toBillingResult, threadPool.getExecutorService()
																			),
																		retryPolicy,
																		retryCanceller,
																		threadPool.getExecutorService()
																	);

																FutureUtils.voidFold(
																	orderDetailsFuture,
																	billingResult -> {
																		val combinedError = Error.of(
																			"Failed to query information for an order (token=%s):\n  %s",
																			token,
																			billingResult.getDebugMessage()
																		);
																		Logger.errorD(combinedError);
																		FutureUtils.completeAsLeft(newFuture, combinedError.toBillingResult());
																	},
																	orderDetails -> {
																		// Only the first order item becomes the purchase. An
																		// order without any items fails the flow with the
																		// error below.
																		val maybeOrderItem = orderDetails.getItems().stream().findFirst();

																		OptionalUtils.voidFold(
																			maybeOrderItem,
																			orderItem -> {
																				val orderInfo =
																					new OrderInfo(
																						orderId,
																						paymentToken,
																						orderItem.getSkuNe(),
																						orderItem.getQuantity(),
																						params.getDeveloperPayload(),
																						null, // externalTransactionId
																						null, // obfuscatedAccountId
																						null, // obfuscatedProfileId
																						paymentActivity
																					);

																				// Turns the order into one purchase, signed from the
																				// invoice and order IDs. A signature failure becomes
																				// an error result instead of a purchase.
																				newFuture
																					.complete(
																						createBillingFlowResult(
																							orderInfo,
																							invoice.getInvoiceId()
																						).mapRight(purchases -> Pair.create(invoice, purchases))
																					);
																			},
																			() -> {
																				val err = Error.of(
																					"Payment status doesn't contain the item information (token=%s)",
																					token
																				);
																				Logger.errorD(err);

																				FutureUtils.completeAsLeft(
																					newFuture,
																					err.toBillingResult()
																				);
																			}
																		);
																	},
																	threadPool.getExecutorService()
																);
															},
															() -> {
																// The per-call override wins over the configured
																// default whenever it isn't null.
																val invokePurchasesUpdatedIfOrderIdMissing =
																	Optional.ofNullable(params.getInvokePurchasesUpdatedIfOrderIdMissingOverride())
																		.orElse(paymentsConfig.isInvokePurchasesUpdatedIfOrderIdMissing());
																if (invokePurchasesUpdatedIfOrderIdMissing) {
																	// The invoice has no order ID, so the invoice ID
																	// stands in for it to still report a purchase.
																	val invoiceId = invoice.getInvoiceId();
																	// The invoice ID is passed as both inputs, because
																	// there is no order ID to combine it with.
																	val signature = Purchase.generateSignature(
																		invoiceId,
																		invoiceId
																	);

																	if (signature != null) {
																		// The purchase gets order ID -1. mapBoth turns a
																		// creation error into a BillingResult and a created
																		// purchase into a one-element list.
																		newFuture.complete(
																			Purchase.create(
																				null,
																				1, // purchaseState
																				signature,
																				invoiceId,
																				-1L, // orderId
																				params.getDeveloperPayload(),
																				null,
																				null,
																				null,
																				null,
																				null,
																				null
																			)
																			.mapBoth(
																				Error::toBillingResult,
																				purchase -> Pair.create(invoice, Collections.singletonList(purchase))
																			)
																		);
																	} else {
																		FutureUtils.completeAsLeft(
																			newFuture,
																			Error.of(
																				"Failed to generate a purchase signature for a customized payment token without an order ID (invoice_id=%d token=%s)",
																				invoiceId,
																				token
																			)
																			.toBillingResult()
																		);
																	}
																} else {
																	// Without the override, success is reported with an
																	// empty list. The final handler logs it but doesn't
																	// pass it to onPurchasesUpdated.
																	FutureUtils.completeAsRight(newFuture, Pair.create(invoice, Collections.emptyList()));
																}
															}
														);
													} else if (paymentsConfig.isQueryCancellationReasonEnabled() && invoice.getInvoiceId() != -1) {
														FutureUtils.completeAsLeft(
															newFuture,
															Error.of("Payment flow has failed (token=%s status=%s)", token, invoice.getStatus())
																.toBillingResult(6)
														);
													} else {
														FutureUtils.completeAsLeft(
															newFuture,
															Error.of("Payment flow has been canceled (token=%s)", token).toBillingResult(1)
														);
													}
												},
												threadPool.getExecutorService()
											);
										} else if (!newFuture.isDone()) {
											// Guard so the flow still gets an outcome when no
											// server query was started and no branch completed the
											// future.
											Logger.errorD("Payment future was not resolved by any branch (token=%s)", token);
											FutureUtils.completeAsLeft(
												newFuture,
												Error.of("Payment flow ended in an unexpected state (token=%s)", token).toBillingResult()
											);
										}

										// Pairs with the listener registration in
										// onProxyActivityOpened, so the navigation listener
										// doesn't outlive the flow.
										maybeNavigationEventListener.ifPresent(NavigationEventManager::removeListener);
									}
								});
							} catch (Exception err) {
								// Opening the proxy failed, so the registration and the listener
								// are undone. The flow then fails, so the listener still receives
								// an outcome.
								PaymentFlowRegistry.unregisterPayment(paymentNonce);
								Logger.errorD("Failed to start a proxy activity for payment flow: ", err);
								maybeNavigationEventListener.ifPresent(NavigationEventManager::removeListener);
								FutureUtils.completeAsLeft(newFuture, Error.of(err, "Failed to start payment flow").toBillingResult());
							}
						} else {
							// Authentication succeeded, but the state is no longer authenticated
							// by now, so the flow fails with a wrong-state result.
							FutureUtils.completeAsLeft(
								newFuture,
								BillingResult.forWrongState(
									"LaunchBillingFlow",
									BillingConnectionStatePrivonor.IAuthenticated.getStaticName(),
									connectionState_
								)
							);
						}
					});
				// Final delivery, once per flow. It stops the total timer, then posts to the main
				// thread and calls listeners only while the client isn't closed.
				FutureUtils.ifCompleted(
					newFuture,
					either_ -> {
						if (watch != null) {
							watch.stop("[LaunchBillingFlow] Total", Logger::verbose);
						}

						scheduleOnMainThread(() ->
							getBillingConnectionStateInternal().ifNotClosed(() ->
								either_.voidFold(
									err -> {
										BillingResult billingResult = err;
										// Compared by identity with the shared constant, so only
										// that exact instance is replaced by the token-specific
										// message. The response code is kept.
										if (err == BillingResultHelper.USER_CANCELED) {
											billingResult = getUserCancelledError.get().toBillingResult(err.getResponseCode());
										}
										getListener().onPurchasesUpdated(billingResult, null);

										// The cancelled listener fires only for code 1, and only
										// after onPurchasesUpdated has been called.
										if (err.getResponseCode() == 1 &&
											eventListeners != null && eventListeners.getCancelledListener() != null
										) {
											eventListeners.getCancelledListener().onCancelled();
										}
									},
									orderStatusInfoWithPurchases -> {
										val purchases = orderStatusInfoWithPurchases.second;
										// An empty purchase list comes from a completed invoice
										// without an order ID when the override is off. It isn't
										// passed on, but the completed listener below still fires.
										if (!purchases.isEmpty()) {
											getListener().onPurchasesUpdated(BillingResultHelper.OK, purchases);
										} else {
											Logger.info(
												"[LaunchBillingFlow] Payment was successful, the result came without a valid order ID and will likely be handled " +
												"on the developer's backend (invoice_id=%d)",
												orderStatusInfoWithPurchases.first.getInvoiceId()
											);
										}

										if (eventListeners != null && eventListeners.getCompletedListener() != null) {
											eventListeners.getCompletedListener().onCompleted();
										}
									}
								)
							)
						);
					},
					threadPool.getExecutorService()
				);
			}),
			threadPool.getExecutorService()
		);

		// OK only means the flow was started. The outcome reaches the app through
		// onPurchasesUpdated.
		return BillingResultHelper.OK;
	}

	/**
	 * Buys one product by first creating an order for it, then running the same proxy-activity
	 * payment flow. Closed clients, empty product lists and multi-item lists are rejected
	 * synchronously; everything else is reported through onPurchasesUpdated. Unlike the token
	 * flow, a COMPLETED result from the payment screen is finished locally by the purchase
	 * manager. Only the other outcomes ask the server.
	 */
	@UiThread
	@Override
	@NonNull
	public BillingResult launchBillingFlow(@NonNull Activity activity, @NonNull BillingFlowParams params) {
		if (getBillingConnectionStateInternal().isClosed()) {
			return BillingResultHelper.SERVICE_DISCONNECTED;
		}

		val productDetailsParamsList = params.productDetailsParamsList;
		// Exactly one product is accepted. Zero products give EMPTY_SKU_LIST, and two or more give
		// MULTI_ITEM_PURCHASES_UNSUPPORTED.
		if (productDetailsParamsList.isEmpty()) {
			return BillingResultHelper.EMPTY_SKU_LIST;
		}
		if (productDetailsParamsList.size() > 1) {
			return BillingResultHelper.MULTI_ITEM_PURCHASES_UNSUPPORTED;
		}

		val commonConfig = getConfig().getCommon();
		val paymentsConfig = getConfig().getPayments();
		val watch = (!commonConfig.isDebugEnabled() ? null : new StartStopWatch());
		final boolean sandboxEnabled = commonConfig.isSandboxEnabled();

		val productDetails = productDetailsParamsList.get(0).getProductDetails();

		// Checked first, so the Optional chains that build the price strings are skipped when
		// debug logging is off.
		if (Logger.isAllowed(LogLevel.DEBUG)) {
			val maybeOneTimePurchaseOfferDetails = Optional.ofNullable(productDetails.getOneTimePurchaseOfferDetails());
			Logger.debug(
				"[LaunchBillingFlow] Sandbox: %b\n\tSku: %s\n\tPrice: %s\n\tCurrency: %s\n\tPriceMicros: %s",
				sandboxEnabled,
				productDetails.getProductId(),
				maybeOneTimePurchaseOfferDetails
					.map(ProductDetails.OneTimePurchaseOfferDetails::getFormattedPrice)
					.orElse("n/a"),
				maybeOneTimePurchaseOfferDetails
					.map(ProductDetails.OneTimePurchaseOfferDetails::getPriceCurrencyCode)
					.orElse("n/a"),
				maybeOneTimePurchaseOfferDetails
					.map(ProductDetails.OneTimePurchaseOfferDetails::getFullPriceAmountMicros)
					.map(amount -> amount.toString())
					.orElse("n/a")
			);
		}

		val getUserCancelledError = (Supplier<Error>) () -> Error.of("Payment flow has been cancelled (sku=%s)", productDetails.getProductId());

		val canceller = params.getCanceller();
		if (canceller != null && canceller.isCancelled()) {
			return getUserCancelledError.get().toBillingResult(1);
		}
		val retryCanceller =
			Optional.ofNullable(canceller)
				.map(canceller_ -> {
					val retryCanceller_ = new AsyncRetryScheduler.Canceller();
					canceller.setCallback(retryCanceller_::cancel);
					return retryCanceller_;
				})
				.orElse(null);

		// Created before the order, so the same nonce goes both into the order's redirect URL (as
		// __xrn) and into the flow registry.
		val paymentNonce = UUID.randomUUID().toString();
		val createOrderFuture =
			FutureUtils.flatMapRight(
				authenticateAsync(watch != null ? (watch_ -> watch_.stop("[LaunchBillingFlow] Authenticated", Logger::verbose)) : null),
				(authPayload) -> {
					// The state is read after authentication to obtain the store manager. A
					// non-authenticated state fails with a wrong-state result, which is logged
					// only while the client isn't closed.
					val connectionState_ = getBillingConnectionStateInternal();
					if (connectionState_ instanceof BillingConnectionStatePrivonor.IAuthenticated) {
						val authenticated = (BillingConnectionStatePrivonor.IAuthenticated)connectionState_;
						val paymentActivity = ActivityUtils.adjustForOptimalActivity(activity, paymentsConfig.getActivity());
						// Order creation is retried with the create-order profile. Each attempt
						// builds a fresh request through createOrderAsync, reusing the same nonce.
						return FutureUtils.runWithRetry(
							() ->
								createOrderAsync(
									params,
									productDetailsParamsList.get(0),
									null, // quantity
									getContext(),
									authPayload.authenticatorWithToken,
									commonConfig,
									paymentsConfig,
									paymentActivity,
									authenticated.getStoreManager(),
									threadPool,
									paymentNonce,
									watch != null ? (watch_ -> watch_.stop("[LaunchBillingFlow] Formed an order", Logger::verbose)) : null
								),
							AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(
								commonConfig.getRetryPolicies(), RetryPolicies::getCreateOrderRetryProfileOverride,
								RetryProfile::getDefault
							),
							retryCanceller,
							threadPool.getExecutorService()
						);
					} else {
						val result =
							BillingResult.forWrongState(
								"LaunchBillingFlow",
								BillingConnectionStatePrivonor.IAuthenticated.getStaticName(),
								connectionState_
							);
						connectionState_.ifNotClosed(() -> Logger.errorD(result.toString()));
						return FutureUtils.completedAsLeft(result);
					}
				},
				threadPool.getExecutorService()
			);
		FutureUtils.ifCompleted(
			createOrderFuture, (either) -> scheduleOnMainThread(() -> {
				// Holds the flow outcome: an error, or an Optional list. An empty Optional means
				// the purchase manager already handled the completion and no listener call is due.
				val newFuture = new CompletableFuture<Either<BillingResult, Optional<List<Purchase>>>>();
				val eventListeners = paymentsConfig.getEventListeners();

				either.voidFold(
					err -> FutureUtils.completeAsLeft(newFuture, err),
					(orderInfo) -> {
						Logger.debug("Created an order for a product (sku=%s order_id=%d access_token=%s)", orderInfo.skuNe, orderInfo.orderId, orderInfo.accessToken);

						// Checked again on the main thread, because the client may have been
						// closed or lost authentication while the order was being created.
						val connectionState_ = getBillingConnectionStateInternal();
						if (connectionState_.isAuthenticated()) {
							val purchaseManager = ((BillingConnectionStatePrivonor.IAuthenticated)connectionState_).getPurchaseManager();

							val maybeLoadedListener = Optional.ofNullable(eventListeners).flatMap(eventListeners_ -> Optional.ofNullable(eventListeners_.getLoadedListener()));
							val loadedListener = maybeLoadedListener.map(
								maybeLoadedListener_ -> (NavigationEventManager.IEventListener)navigationEvent -> {
									if (
										navigationEvent instanceof NavigationEvent.LoadingFinished ||
										navigationEvent instanceof NavigationEvent.LoadingFailed ||
										navigationEvent instanceof NavigationEvent.LoadingAborted
									) {
										scheduleOnMainThread(maybeLoadedListener_::onLoaded);
									}
								}
							);

							try {
								// Registered as TAGGED because this order's redirect URL can carry
								// the nonce. It is unregistered on every exit path.
								PaymentFlowRegistry.registerPayment(paymentNonce, PaymentFlowRegistry.NonceType.TAGGED);

								ProxyActivity.open(activity, new ProxyActivity.IListener() {
									@Override
									public void onProxyActivityOpened(@NonNull Activity activity) {
										// The activity kind chosen when the order was created, so
										// the intent matches the browser type that was sent with
										// the order.
										val paymentActivity = orderInfo.activityType;
										Logger.debug("Starting a proxy activity for payment (order_id=%d accessToken=%s activity=%s)", orderInfo.orderId, orderInfo.accessToken, paymentActivity);

										loadedListener.ifPresent(NavigationEventManager::addListener);

										val paymentIntentBuilder = XPayments.createIntentBuilder(activity)
											.accessToken(orderInfo.accessToken)
											.isSandbox(sandboxEnabled);

										val redirectUrl = makePaymentRedirectUrl(activity, paymentsConfig);
										if (redirectUrl.scheme != null) {
											paymentIntentBuilder.setRedirectUriScheme(redirectUrl.scheme);
										}
										if (redirectUrl.host != null) {
											paymentIntentBuilder.setRedirectUriHost(redirectUrl.host);
										}

										paymentIntentBuilder.setActivityType(ActivityUtils.convActivityToActivityType(paymentActivity));
										paymentIntentBuilder.setForceSystemBrowser(paymentActivity.isSystem());
										paymentIntentBuilder.setActivityOrientationLock(
											Optional.ofNullable(paymentsConfig.getActivityOrientationLock())
												.flatMap(activityOrientationLock -> {
													switch (activityOrientationLock) {
														case 0:
															return Optional.of(ActivityOrientationLock.PORTRAIT);
														case 1:
															return Optional.of(ActivityOrientationLock.LANDSCAPE);
														default:
															return Optional.empty();
													}
												})
												.orElse(null)
										);
										paymentIntentBuilder.setTrustedWebActivityImage(
											paymentActivity.mapIfTrustedWebActivity(ActivityUtils::convertTWAActivityToImage)
										);
										paymentIntentBuilder.setAllowedRedirectCustomParams(Collections.singletonList("__xrn"));

										val paymentIntent = paymentIntentBuilder.build();

										activity.startActivityForResult(paymentIntent, RC_PRIVONOR_PAYMENT);
										if (eventListeners != null && eventListeners.getOpenedListener() != null) {
											scheduleOnMainThread(() -> {
												eventListeners.getOpenedListener().onOpened();
											});
										}
									}

									@Override
									public void onProxyActivityClosed(@Nullable ProxyActivity.Result result) {
										PaymentFlowRegistry.unregisterPayment(paymentNonce);

										boolean queryOrderStatusExplicitly = false;
										Long expectedInvoiceId = null;
										// Computed up front because several of the branches below
										// may need the server query.
										val pendingOrderStatusQueryRetryPolicy =
											AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(
												commonConfig.getRetryPolicies(), RetryPolicies::getPendingOrderStatusQueryRetryProfileOverride,
												RetryProfile::getDefault
											);

										if (result != null && result.getRequestCode() == RC_PRIVONOR_PAYMENT) {
											Logger.debug("Proxy activity received a payment result (resultCode=%d resultData=%s)", result.getCode(), result.getData());

											XPayments.Result paymentResult = null;
											try {
												paymentResult = XPayments.Result.fromResultIntent(result.getData());
											} catch (Exception err) {
												Logger.errorD(err, "Failed to parse the payment activity's result for a billing flow (sku=%s order_id=%d)", orderInfo.skuNe, orderInfo.orderId);
											}

											// A missing or unparsable result is treated like an
											// unknown outcome and checked with the server.
											if (paymentResult == null) {
												Logger.debug("Payment activity didn't return any result, will check order status with the server (sku=%s order_id=%d)..", orderInfo.skuNe, orderInfo.orderId);
												queryOrderStatusExplicitly = true;
											} else if (paymentResult.getStatus() == XPayments.Status.COMPLETED) {
												// The purchase manager turns a completed result into
												// purchases via createBillingFlowResult. An empty
												// answer becomes Optional.empty(), which later skips
												// the listener.
												val maybeResultEither = purchaseManager.completeBillingFlow(paymentResult, orderInfo, BillingClientImplPrivonor::createBillingFlowResult);
												val finalResult =
													maybeResultEither
														.map(result_ -> result_.mapRight(Optional::of))
														.orElseGet(() -> Either.right(Optional.empty()));
												newFuture.complete(finalResult);
												Logger.debug("Payment activity has closed with `completed` (sku=%s order_id=%d)", orderInfo.skuNe.toString(), orderInfo.orderId);
											} else if (paymentResult.getStatus() == XPayments.Status.CANCELLED) {
												// Explicitly double-check the cancellation with the server
												expectedInvoiceId = MiscUtils.extractInvoiceIdFromResult(paymentResult).orElse(null);
												Logger.debug("Payment activity has closed with `canceled`, but will double-check with the server (sku=%s order_id=%s expected_invoice_id=%s)", orderInfo.skuNe, orderInfo.orderId, Optional.ofNullable(expectedInvoiceId).map(String::valueOf).orElse("n/a"));
												queryOrderStatusExplicitly = true;
											} else {
												Logger.debug("Payment activity has closed with an unknown result (status=%s), will check order status with the server (sku=%s order_id=%d)..", paymentResult.getStatus().toString(), orderInfo.skuNe, orderInfo.orderId);
												queryOrderStatusExplicitly = true;
											}
										} else if (result != null) {
											// Any other request code means this is not the
											// payment's result, so the flow fails without a server
											// query.
											Logger.errorD(
												"Payments activity returned an unexpected request code (expected=%d actual=%d sku=%s order_id=%d)",
												RC_PRIVONOR_PAYMENT,
												result.getRequestCode(),
												orderInfo.skuNe,
												orderInfo.orderId
											);
											FutureUtils.completeAsLeft(
												newFuture,
												Error.of("Payments activity closed unexpectedly (unexpected request code)").toBillingResult()
											);
										} else {
											Logger.errorD("Payments activity closed unexpectedly, checking order status with the server (sku=%s order_id=%d)..", orderInfo.skuNe, orderInfo.orderId);
											queryOrderStatusExplicitly = true;
										}

										// The server query ends in purchases or an error.
										// Purchases are wrapped in Optional.of, so they are always
										// reported.
										if (queryOrderStatusExplicitly) {
											val future =
												BillingClientImplPrivonor.queryOrderStatusAsync(
													orderInfo, expectedInvoiceId, sandboxEnabled,
													paymentsConfig.isQueryCancellationReasonEnabled(),
													pendingOrderStatusQueryRetryPolicy, retryCanceller, threadPool
												);
											FutureUtils.ifCompleted(
												future,
												(either) -> newFuture.complete(either.mapRight(Optional::of)),
												threadPool.getExecutorService()
											);
										} else if (!newFuture.isDone()) {
											// Guard so the flow still gets an outcome when no
											// query was started and no branch completed the
											// future.
											Logger.errorD("Payment future was not resolved by any branch (sku=%s order_id=%d)", orderInfo.skuNe, orderInfo.orderId);
											FutureUtils.completeAsLeft(
												newFuture,
												Error.of(
													"Payment flow ended in an unexpected state (sku=%s order_id=%d)",
													orderInfo.skuNe,
													orderInfo.orderId
												).toBillingResult()
											);
										}

										// Pairs with the registration in onProxyActivityOpened.
										loadedListener.ifPresent(NavigationEventManager::removeListener);
									}
								});
							} catch (Exception err) {
								// Undoes the registration and the listener. Unlike the token flow,
								// a launch failure here is reported with code 6 directly.
								PaymentFlowRegistry.unregisterPayment(paymentNonce);
								Logger.errorD("Failed to start a proxy activity for payment flow: ", err);
								loadedListener.ifPresent(NavigationEventManager::removeListener);
								FutureUtils.completeAsLeft(
									newFuture,
									BillingResult.create(
										6,
										"Failed to start payment flow",
										err
									)
								);
							}
						} else {
							FutureUtils.completeAsLeft(
								newFuture,
								BillingResult.forWrongState(
									"LaunchBillingFlow",
									BillingConnectionStatePrivonor.IAuthenticated.getStaticName(),
									connectionState_
								)
							);
						}
					}
				);
				// Final delivery. It stops the total timer and calls listeners on the main thread
				// only while the client isn't closed.
				FutureUtils.ifCompleted(
					newFuture,
					either_ -> {
						if (watch != null) {
							watch.stop("[LaunchBillingFlow] Total", Logger::verbose);
						}

						scheduleOnMainThread(() ->
							getBillingConnectionStateInternal().ifNotClosed(() ->
								either_.voidFold(
									err -> {
										BillingResult billingResult = err;
										// Only the shared USER_CANCELED instance is swapped for
										// the SKU-specific message. The response code is kept.
										if (err == BillingResultHelper.USER_CANCELED) {
											billingResult = getUserCancelledError.get().toBillingResult(err.getResponseCode());
										}
										getListener().onPurchasesUpdated(billingResult, null);

										if (err.getResponseCode() == 1 &&
											eventListeners != null && eventListeners.getCancelledListener() != null
										) {
											eventListeners.getCancelledListener().onCancelled();
										}
									},
									maybePurchases -> maybePurchases.ifPresent((purchases) -> {
										getListener().onPurchasesUpdated(BillingResultHelper.OK, purchases);

										if (eventListeners != null && eventListeners.getCompletedListener() != null) {
											eventListeners.getCompletedListener().onCompleted();
										}
									})
								)
							)
						);
					},
					threadPool.getExecutorService()
				);
			}),
			threadPool.getExecutorService()
		);

		return BillingResultHelper.OK;
	}

	/**
	 * Acknowledgement isn't offered by this client. The listener always gets NOT_SUPPORTED, on the
	 * main thread.
	 */
	@AnyThread
	@Override
	public void acknowledgePurchase(
		@NonNull AcknowledgePurchaseParams params, @NonNull AcknowledgePurchaseResponseListener listener
	) {
		scheduleOnMainThread(() -> listener.onAcknowledgePurchaseResponse(BillingResultHelper.NOT_SUPPORTED));
	}

	/**
	 * Consumes a purchase identified by its token. It authenticates, decodes the token and lets
	 * the purchase manager do the server work with the consume retry profile. The listener gets OK
	 * plus the caller's token string, or an error. Nothing is delivered if the client is closed at
	 * either end.
	 */
	@AnyThread
	@Override
	public void consumeAsync(@NonNull ConsumeParams params, @NonNull ConsumeResponseListener listener) {
		if (getBillingConnectionStateInternal().isClosed()) {
			return;
		}

		val watch = (!getConfig().getCommon().isDebugEnabled() ? null : new StartStopWatch());

		val future = FutureUtils.flatMapRight(
			authenticateAsync(watch != null ? (watch_ -> watch_.stop("[Consume] Authenticated", Logger::verbose)) : null),

			(authPayload) -> {
				// Held while reading the state and starting consumption, so a concurrent
				// transition can't swap the purchase manager in between.
				synchronized (this) {
					val connectionState_ = getBillingConnectionStateInternal();
					if (connectionState_ instanceof BillingConnectionStatePrivonor.IAuthenticated) {
						// Parsing can fail, giving an error result, or yield nothing, which is
						// treated as a missing token. Only a decoded token reaches the purchase
						// manager.
						return DecodedPurchaseTokenPrivonor.parse(params.getPurchaseToken())
							.fold(
								err -> FutureUtils.completedAsLeft(err.toBillingResult()),
								(maybeDecodedPurchaseToken) -> OptionalUtils.fold(
									maybeDecodedPurchaseToken,
									(decodedPurchaseToken) -> {
										Logger.debug("[Consume] Decoded a purchase token: (%s)", decodedPurchaseToken);
										val authenticated = (BillingConnectionStatePrivonor.IAuthenticated)connectionState_;
										return authenticated.getPurchaseManager()
											.consume(
												authPayload.authenticatorWithToken.authToken,
												params,
												decodedPurchaseToken,
												AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(
													getConfig().getCommon().getRetryPolicies(),
													RetryPolicies::getConsumePurchasesRetryProfileOverride,
													RetryProfile::getDefault
												),
												threadPool,
												watch != null ? (watch_ -> watch_.stop("[Consume] Purchase manager consumption", Logger::verbose)) : null
											);
									},
									() -> FutureUtils.completedAsLeft(Error.of("A valid purchase token is required for consumption").toBillingResult())
								)
							);
					} else {
						val result =
							BillingResult.forWrongState(
								"Consume",
								BillingConnectionStatePrivonor.IAuthenticated.getStaticName(),
								connectionState_
							);
						connectionState_.ifNotClosed(() -> Logger.errorD(result.toString()));
						return FutureUtils.completedAsLeft(result);
					}
				}
			},
			threadPool.getExecutorService()
		);
		FutureUtils.ifCompleted(
			future,
			(either) -> {
				if (watch != null) {
					watch.stop("[Consume] Total", Logger::verbose);
				}

				scheduleOnMainThread(() ->
					getBillingConnectionStateInternal().ifNotClosed(() ->
						either.voidFold(
							(err) -> {
								listener.onConsumeResponse(err, null);
							},
							ignored -> {
								// Echoes the caller's token rather than anything returned by the
								// manager.
								listener.onConsumeResponse(BillingResultHelper.OK, params.getPurchaseToken());
							}
						)
					)
				);
			},
			threadPool.getExecutorService()
		);
	}

	/**
	 * Checks that a purchase's original order is paid or done, by looking the order up through the
	 * store manager. It doesn't authenticate by itself, so a client that isn't authenticated yet
	 * fails with a wrong-state result. Authenticate first, for example through startConnection's
	 * automatic authentication. On success the listener gets the same token back.
	 */
	@AnyThread
	@Override
	public void validateAsync(@NonNull ValidateParams params, @NonNull ValidateResponseListener listener) {
		if (getBillingConnectionStateInternal().isClosed()) {
			return;
		}

		val watch = (!getConfig().getCommon().isDebugEnabled() ? null : new StartStopWatch());

		val newFuture = new CompletableFuture<Either<BillingResult, String>>();

		// Token parsing and the order lookup run off the calling thread. A token without an
		// original order ID fails before any network call, and every branch completes newFuture.
		CompletableFuture.runAsync(
			() ->
				DecodedPurchaseTokenPrivonor.parse(params.getPurchaseToken())
					.flatMapRight(
						(maybeDecodedPurchaseToken) -> OptionalUtils.fold(
							maybeDecodedPurchaseToken,
							(decodedPurchaseToken) ->
								Either.ofOptional(
									decodedPurchaseToken.getOriginalOrderId(),
									() -> Error.of(
										"Purchase doesn't have the original order ID associated with it (purchaseToken=%s)",
										params.getPurchaseToken()
									)
								).mapRight((originalOrderId) -> Pair.create(originalOrderId, decodedPurchaseToken)),
							() -> Either.left(Error.of("A valid purchase token is required for validation"))
						)
					)
					.voidFold(
						err -> FutureUtils.completeAsLeft(newFuture, err.toBillingResult()),
						(originalOrderIdWithDecodedPurchaseToken) -> {
							val originalOrderId = originalOrderIdWithDecodedPurchaseToken.first;
							val decodedPurchaseToken = originalOrderIdWithDecodedPurchaseToken.second;
							val connectionState_ = getBillingConnectionStateInternal();
							val connectionStateName = BillingConnectionStatePrivonor.IAuthenticated.getStaticName();

							if (connectionState_.isAuthenticated()) {
								try {
									val watch_ = (watch != null ? new StartStopWatch() : null);
									val authenticated = (BillingConnectionStatePrivonor.IAuthenticated)connectionState_;
									// Any exception thrown while starting the query is caught
									// below and turned into an error result.
									val future = authenticated.getStoreManager().queryOrderAsync(originalOrderId);

									FutureUtils.voidFold(
										future,
										(err) -> {
											Logger.errorD(err);
											FutureUtils.completeAsLeft(
												newFuture,
												Error.of(
													"Failed to validate a purchase (purchaseToken=%s)",
													params.getPurchaseToken()
												)
												.toBillingResult()
											);
										},
										(orderResponse) -> {
											if (watch_ != null) {
												watch_.stop("[Validate] XStore order status", Logger::verbose);
											}

											// Valid only for status PAID or DONE. For example,
											// PAID gives OK with the token, while a null status
											// gives an error with code 8.
											val valid =
												Optional.ofNullable(orderResponse.getStatus())
													.filter(status -> status == OrderResponse.Status.PAID || status == OrderResponse.Status.DONE)
													.isPresent();

											if (valid) {
												FutureUtils.completeAsRight(newFuture, params.getPurchaseToken());
											} else {
												FutureUtils.completeAsLeft(
													newFuture,
													Error
														.of(
															"The specified purchase couldn't be validated (sku=%s originalOrderId=%s)",
															decodedPurchaseToken.getSkuNe(),
															originalOrderId
														)
														.toBillingResult(8)
												);
											}
										},
										threadPool.getExecutorService()
									);
								} catch (Exception err) {
									val err_ = Error.of(err, "Failed to validate a purchase (purchaseToken=%s)", params.getPurchaseToken());
									Logger.errorD(err_);
									FutureUtils.completeAsLeft(newFuture, err_.toBillingResult());
								}
							} else {
								val result = BillingResult.forWrongState("Validate", connectionStateName, connectionState_);
								FutureUtils.completeAsLeft(newFuture, result);
							}
						}
					),
			threadPool.getExecutorService()
		);

		FutureUtils.ifCompleted(
			newFuture,
			(either) -> {
				if (watch != null) {
					watch.stop("[Validate] Total", Logger::verbose);
				}

				scheduleOnMainThread(() ->
					getBillingConnectionStateInternal().ifNotClosed(() ->
						either.voidFold(
							(err) -> {
								listener.onValidateResponse(err, null);
							},
							purchaseToken -> {
								listener.onValidateResponse(BillingResultHelper.OK, purchaseToken);
							}
						)
					)
				);
			},
			threadPool.getExecutorService()
		);
	}

	/**
	 * Moves the client to Closed and stops background work. An already closed client keeps its
	 * state. If the current state has an event manager, it is shut down before the switch.
	 */
	@AnyThread
	@Override
	public void endConnection() {
		synchronized (this) {
			val connectionState_ = getBillingConnectionStateInternal();
			if (!connectionState_.isClosed()) {
				if (connectionState_ instanceof BillingConnectionStatePrivonor.IAuthenticated) {
					final Optional<PrivonorEventManager> maybeEventManager = ((BillingConnectionStatePrivonor.IAuthenticated) connectionState_).getEventManager();
					maybeEventManager.ifPresent(PrivonorEventManager::shutdown);
					Logger.debug("Shutdown the event manager..");
				}

				setBillingConnectionState(BillingConnectionStatePrivonor.Closed.getInstance());
				Logger.debug("Switched to '" + getBillingConnectionStateInternal() + "'");
			}
		}
		// Runs outside the lock on every call. shutdownNow attempts to interrupt running tasks, so
		// pending results are dropped.
		threadPool.getExecutorService().shutdownNow();
	}

	/**
	 * Billing config isn't offered by this client. The listener always gets NOT_SUPPORTED with no
	 * config.
	 */
	@AnyThread
	@Override
	public void getBillingConfigAsync(
		@NonNull GetBillingConfigParams params, @NonNull BillingConfigResponseListener listener
	) {
		scheduleOnMainThread(() -> listener.onBillingConfigResponse(BillingResultHelper.NOT_SUPPORTED, null));
	}

	/**
	 * Answers product detail queries from one shared fetch of the whole catalogue. The first query
	 * after authentication starts that fetch and moves the state to AuthenticatedWithProducts;
	 * later queries reuse its future. Identical queries (same signature) in flight at the same
	 * time share one request through a reference count. Each completion releases one reference,
	 * and the request is dropped when withDecRefCount returns nothing.
	 */
	@AnyThread
	@Override
	public void queryProductDetailsAsync(
		@NonNull QueryProductDetailsParams params, @NonNull ProductDetailsResponseListener listener
	) {
		if (getBillingConnectionStateInternal().isClosed()) {
			return;
		}

		val commonConfig = getConfig().getCommon();
		val watch = (!commonConfig.isDebugEnabled() ? null : new StartStopWatch());

		FutureUtils.voidFold(
			authenticateAsync(watch != null ? (watch_ -> watch_.stop("[QueryProductDetails] Authenticated", Logger::verbose)) : null),
			err -> scheduleOnMainThread(() ->
				getBillingConnectionStateInternal().ifNotClosed(() -> listener.onProductDetailsResponse(err, null))
			),
			authPayload -> {
				val signature = params.getSignature();
				synchronized (this) {
					val connectionState_ = getBillingConnectionStateInternal();
					final Optional<Either<BillingConnectionStatePrivonor.AuthenticatedWithProducts, QueryProductsDetailsRequest>> maybeEither; // may be "empty" if we're not authenticated
					// Left carries the products state for which a new request must be built. Right
					// carries an existing request to join.
					if (connectionState_ instanceof BillingConnectionStatePrivonor.AuthenticatedWithProducts) {
						val authenticatedWithProducts = (BillingConnectionStatePrivonor.AuthenticatedWithProducts)connectionState_;
						val requests = authenticatedWithProducts.productsRequests;
						val request = requests.get(signature);
						if (request != null) {
							// Bumps the count on a copy and stores it under the same signature, so
							// each caller's completion handler has a reference to release.
							val newRequest = request.withIncRefCount();
							//noinspection DataFlowIssue
							requests.replace(signature, newRequest);
							Logger.debug(
								"Found an existing pending request for products details in the cache (signature=%s refCount=%d)",
								signature,
								newRequest.refCount
							);
							maybeEither = Optional.of(Either.right(newRequest));
						} else {
							Logger.debug(
								"No existing pending request for products details could be found in the cache (signature=%s)",
								signature
							);
							maybeEither = Optional.of(Either.left(authenticatedWithProducts));
						}
					} else if (connectionState_ instanceof BillingConnectionStatePrivonor.Authenticated) {
						val authenticated = (BillingConnectionStatePrivonor.Authenticated)connectionState_;
						// The locale override is tried first. The device locale is used only when
						// fallback is enabled; otherwise there is no locale.
						val maybeLocale = OptionalUtils.or(
							commonConfig.getLocaleOverride(),
							() -> OptionalUtils.of(commonConfig.isFallbackToDeviceLocale(), LocaleInfo::getDefault)
						);
						// Pages hold 50 items each. The stop check reads the state afresh on each
						// page, so the fetch stops once authentication is lost.
						val newAuthenticatedWithProducts =
							new BillingConnectionStatePrivonor.AuthenticatedWithProducts(
								authenticated,
								FutureUtils.runWithRetry(
									() ->
										fetchVirtualItemsAsync(
											50,
											maybeLocale.orElse(null),
											(offset, count) -> checkIfAuthenticatedForPagedFetcher(offset, count, getBillingConnectionStateInternal(), "QueryProductDetails"),
											authenticated.getStoreManager(),
											commonConfig.isFetchPersonalizedProductsOnly(),
											commonConfig.isUseGeoLocaleOnProductQuery(),
											threadPool,
											watch != null ? (watch_ -> watch_.stop("[QueryProductDetails] Fetched virtual items", Logger::verbose)) : null
										),
									AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(
										commonConfig.getRetryPolicies(),
										RetryPolicies::getQueryProductsRetryProfileOverride,
										RetryProfile::getDefault
									),
									threadPool.getExecutorService()
								)
							);
						// From here on, later queries find the catalogue future in the state
						// instead of fetching again.
						setBillingConnectionState(newAuthenticatedWithProducts);
						Logger.debug("Fetching virtual items from the server (request_signature=%s)", signature);
						maybeEither = Optional.of(Either.left(newAuthenticatedWithProducts));
					} else {
						connectionState_.ifNotClosed(() -> Logger.debug(
							MiscUtils.buildWrongConnectionStateErrorMessage(
								"[QueryProductDetails]",
								BillingConnectionStatePrivonor.IAuthenticated.getStaticName(),
								connectionState_
							)
						));
						maybeEither = Optional.empty();
					}
					// Builds a request only in the left case and caches it under the signature, so
					// concurrent identical queries can join it.
					val maybeRequest = maybeEither.map(either -> either.getRightOr(authenticatedWithProducts -> {
						val newRequest =
							createQueryProductsDetailsRequest(
								params,
								authenticatedWithProducts.fetchedVirtualItemsFuture,
								commonConfig.isSkipNonExistentProductsOnQuery(),
								threadPool,
								watch != null ? (watch_ -> watch_.stop("[QueryProductDetails] Parsed virtual items", Logger::verbose)) : null
							);
						authenticatedWithProducts.productsRequests.put(params.getSignature(), newRequest);
						Logger.debug("Created and cached a new unique product details request (signature=%s)", signature);
						return newRequest;
					}));
					// With no request, meaning the client wasn't authenticated, the listener gets
					// code 6 while the client is still open.
					OptionalUtils.voidFold(
						maybeRequest,
						(request) -> FutureUtils.ifCompleted(
							request.future,
							(either) -> {
								// Releases this caller's reference under the lock. If the state
								// has meanwhile left AuthenticatedWithProducts, there is nothing
								// to release.
								synchronized (this) {
									if (getBillingConnectionStateInternal() instanceof BillingConnectionStatePrivonor.AuthenticatedWithProducts) {
										val authenticatedWithProducts_ = (BillingConnectionStatePrivonor.AuthenticatedWithProducts)getBillingConnectionStateInternal();
										val requests_ = authenticatedWithProducts_.productsRequests;
										val request_ = requests_.get(signature);
										if (request_ != null) {
											OptionalUtils.voidFold(
												request_.withDecRefCount(),
												(newRequest_) -> {
													requests_.replace(signature, newRequest_);
													Logger.debug(
														"Removed reference to the products details request (signature=%s refCount=%d)",
														signature,
														newRequest_.refCount
													);
												},
												() -> {
													// No references remain, so the next query with this
													// signature builds a new request from the cached
													// catalogue.
													requests_.remove(signature);
													Logger.debug("Removed the products details request from the cache (signature=%s)", signature);
												}
											);
										}
									}
								}

								if (watch != null) {
									watch.stop("[QueryProductDetails] Total", Logger::verbose);
								}

								scheduleOnMainThread(() ->
									getBillingConnectionStateInternal().ifNotClosed(() ->
										either.voidFold(
											(err) -> {
												listener.onProductDetailsResponse(err, null);
											},
											productDetailsList -> {
												listener.onProductDetailsResponse(BillingResultHelper.OK, productDetailsList);
											}
										)
									)
								);
							},
							threadPool.getExecutorService()
						),
						() -> scheduleOnMainThread(() ->
							getBillingConnectionStateInternal().ifNotClosed(() ->
								listener.onProductDetailsResponse(
									BillingResult.create(6, "Failed to create a product details query request"),
									null
								)
							)
						)
					);
				}
			},
			threadPool.getExecutorService()
		);
	}

	/**
	 * Purchase history isn't offered by this client. The listener always gets NOT_SUPPORTED.
	 */
	@AnyThread
	@Override
	public void queryPurchaseHistoryAsync(
		@NonNull QueryPurchaseHistoryParams params, @NonNull PurchaseHistoryResponseListener listener
	) {
		scheduleOnMainThread(() -> listener.onPurchaseHistoryResponse(BillingResultHelper.NOT_SUPPORTED, null));
	}

	/**
	 * Returns the user's purchases through the purchase manager. At most one query runs at a time:
	 * its future is stored in the authenticated state and later callers wait on it, even if their
	 * params differ. The future is cleared from the state when it completes, so the next call
	 * fetches again.
	 */
	@AnyThread
	@Override
	public void queryPurchasesAsync(@NonNull QueryPurchasesParams params, @NonNull PurchasesResponseListener listener) {
		if (getBillingConnectionStateInternal().isClosed()) {
			return;
		}

		val watch = (!getConfig().getCommon().isDebugEnabled() ? null : new StartStopWatch());

		val future = FutureUtils.flatMapRight(
			authenticateAsync(watch != null ? (watch_ -> watch_.stop("[QueryPurchases] Authenticated", Logger::verbose)) : null),

			(authPayload) -> {
				synchronized (this) {
					val connectionState_ = getBillingConnectionStateInternal();
					if (connectionState_ instanceof BillingConnectionStatePrivonor.IAuthenticated) {
						val authenticated = (BillingConnectionStatePrivonor.IAuthenticated)connectionState_;
						val queryFuture =
							OptionalUtils.fold(
								authenticated.getPurchasesQueryFuture(),
								(future_) -> {
									Logger.debug("Found a pending purchases fetch request, waiting on it..");
									return future_;
								},
								() -> {
									Logger.debug("No pending purchases fetch request found, creating a new one..");
									val newQueryFuture =
										authenticated.getPurchaseManager()
											.query(
												authPayload.authenticatorWithToken.authToken,
												params,
												AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(
													getConfig().getCommon().getRetryPolicies(),
													RetryPolicies::getQueryPurchasesRetryProfileOverride,
													RetryProfile::getDefault
												),
												threadPool,
												watch != null ? (watch_ -> watch_.stop("[QueryPurchases] Fetched purchases", Logger::verbose)) : null
											);
									// Stored before returning, so a concurrent caller, which also
									// takes the lock, finds it.
									setBillingConnectionState(authenticated.withPurchasesQueryFutureI(newQueryFuture));
									FutureUtils.ifCompleted(
										newQueryFuture,
										(either) -> {
											// Clears whatever query future the current state holds
											// once this one completes.
											synchronized (this) {
												if (getBillingConnectionStateInternal() instanceof BillingConnectionStatePrivonor.IAuthenticated) {
													val authenticated_ = (BillingConnectionStatePrivonor.IAuthenticated) getBillingConnectionStateInternal();
													authenticated_.getPurchasesQueryFuture()
														.ifPresent(f_ -> {
															Logger.debug("Removing existing pending purchases fetch request");
															setBillingConnectionState(authenticated_.withPurchasesQueryFutureI(null));
														});
												}
											}
										},
										threadPool.getExecutorService()
									);
									return newQueryFuture;
								}
							);
						// Both paths keep only the purchase list from the query result.
						return FutureUtils.mapRight(queryFuture, PrivonorPurchaseManager.QueryResult::getPurchases, threadPool.getExecutorService());
					} else {
						val err =
							Error.of(
								MiscUtils.buildWrongConnectionStateErrorMessage(
									"[QueryPurchases]",
									BillingConnectionStatePrivonor.IAuthenticated.getStaticName(),
									connectionState_
								)
							);
						connectionState_.ifNotClosed(() -> Logger.errorD(err));
						return FutureUtils.completedAsLeft(err.toBillingResult());
					}
				}
			},
			threadPool.getExecutorService()
		);
		FutureUtils.ifCompleted(
			future,
			(either) -> {
				if (watch != null) {
					watch.stop("[QueryPurchases] Total", Logger::verbose);
				}

				scheduleOnMainThread(() ->
					getBillingConnectionStateInternal().ifNotClosed(() ->
						either.voidFold(
							(err) -> {
								listener.onQueryPurchasesResponse(err, null);
							},
							purchases -> {
								listener.onQueryPurchasesResponse(BillingResultHelper.OK, purchases);
							}
						)
					)
				);
			},
			threadPool.getExecutorService()
		);
	}

	/**
	 * Connects once. Only a Disconnected client moves to Connecting, applies optional payment
	 * domain overrides and browser settings on the main thread, warms the payment cache and ends
	 * in Connected. Other states answer at once: OK when already connected, ALREADY_CONNECTING,
	 * SERVICE_DISCONNECTED when closed, or a wrong-state error. After a successful setup the
	 * client authenticates right away, unless deferred authentication is enabled.
	 */
	@AnyThread
	@Override
	public void startConnection(@NonNull BillingClientStateListener listener) {
		val commonConfig = getConfig().getCommon();
		val watch = (!commonConfig.isDebugEnabled() ? null : new StartStopWatch());
		// Left holds the state that blocked the connection, right holds the setup result. An empty
		// Optional on either side means the listener isn't called.
		val future =
			new CompletableFuture<
				Either<
					Optional<IBillingConnectionStatePrivonor>,
					Optional<BillingResult>
				>
			>();

		FutureUtils.ifCompleted(
			future,
			(either) -> either.voidFold(
				maybeWrongConnectionState -> maybeWrongConnectionState.ifPresent(
					(wrongConnectionState) -> {
						if (wrongConnectionState.isConnected()) {
							Logger.warn("Client is already initialized. No need to re-initialize");
							scheduleOnMainThread(() -> listener.onBillingSetupFinished(BillingResultHelper.OK));
						} else if (wrongConnectionState.isConnecting()) {
							Logger.warn("Client is already being initialized");
							scheduleOnMainThread(() -> listener.onBillingSetupFinished(BillingResultHelper.ALREADY_CONNECTING));
						} else if (wrongConnectionState.isClosed()) {
							Logger.warn("Client has already been disposed of and cannot be re-used, create a new instance instead");
							scheduleOnMainThread(() -> listener.onBillingSetupFinished(BillingResultHelper.SERVICE_DISCONNECTED));
						} else {
							val err =
								Error.of(
									MiscUtils.buildWrongConnectionStateErrorMessage(
										"Client initialization has been attempted while in a",
										BillingConnectionStatePrivonor.Disconnected.getInstance().toString(),
										wrongConnectionState
									)
								);
							Logger.warn(err.toString());
							scheduleOnMainThread(() -> listener.onBillingSetupFinished(err.toBillingResult()));
						}
					}
				),
				maybeBillingResult -> maybeBillingResult.ifPresent(
					(billingResult) -> scheduleOnMainThread(() -> {
						// Set on the main thread before the listener runs. A non-zero result is
						// then passed to endConnection, which leaves the client Closed.
						setBillingConnectionState(BillingConnectionStatePrivonor.Connected.getInstance());

						if (watch != null) {
							watch.stop("[StartConnection] Total", Logger::verbose);
						}

						if (billingResult.getResponseCode() != 0) {
							endConnection();
						}

						listener.onBillingSetupFinished(billingResult);

						// Starts authentication eagerly without waiting for it. Later calls reuse
						// the same auth future.
						if (billingResult.getResponseCode() == 0 && !commonConfig.isDeferredAuthenticationEnabled()) {
							authenticateAsync(watch != null ? (watch_ -> watch_.stop("[StartConnection] Authenticated", Logger::verbose)) : null);
						}
					})
				)
			),
			threadPool.getExecutorService()
		);

		// The check and the switch to Connecting happen under the lock, so two concurrent calls
		// can't both start a setup.
		synchronized (this) {
			if (getBillingConnectionStateInternal().isDisconnected()) {
				Logger.verbose("Client has started the initialization process (version: %s)", "3.0.41");

				setBillingConnectionState(BillingConnectionStatePrivonor.Connecting.getInstance());
				CompletableFuture.runAsync(
					() -> {
						synchronized (this) {
							// Checked again because the state may change between scheduling and
							// running. A closed client gets no callback at all; any other state
							// gets a wrong-state result.
							if (getBillingConnectionStateInternal().isConnecting()) {
								final val paymentsConfig = getConfig().getPayments();
								// Present only when at least one of the production and sandbox
								// domains is set.
								final val maybeProdWithSandboxDomain = Optional.ofNullable(paymentsConfig.getDomainOverrideConfig())
									.flatMap(domainOverrideConfig -> {
										final val maybeProductionDomain = Optional.ofNullable(domainOverrideConfig.getProductionDomain());
										final val maybeSandboxDomain = Optional.ofNullable(domainOverrideConfig.getSandboxDomain());
										return OptionalUtils.of(
											maybeProductionDomain.isPresent() || maybeSandboxDomain.isPresent(),
											() -> Pair.create(maybeProductionDomain, maybeSandboxDomain)
										);
									});
								final val domainOverrideApplyFuture = new CompletableFuture<Void>();

								OptionalUtils.voidFold(
									maybeProdWithSandboxDomain,
									(prodWithSandboxDomain) -> scheduleOnMainThread(() -> {
										final val payStationDomainConfig =
											PayStationDomainConfig.newBuilder()
												.setProductionDomain(prodWithSandboxDomain.first.orElse(null))
												.setSandboxDomain(prodWithSandboxDomain.second.orElse(null))
												.build();
										// The same domains apply to both payment UI versions.
										XPayments.setCustomDomainConfig(
											CustomDomainConfig.newBuilder()
												.setDomainConfig(XPayments.PayStationVersion.V3, payStationDomainConfig)
												.setDomainConfig(XPayments.PayStationVersion.V4, payStationDomainConfig)
												.build()
										);
										Logger.debug(
											"Applied domain overrides (production=%s sandbox=%s)",
											prodWithSandboxDomain.first.orElse("<default>"),
											prodWithSandboxDomain.second.orElse("<default>")
										);
										domainOverrideApplyFuture.complete(null);
									}),
									() -> domainOverrideApplyFuture.complete(null)
								);

								// Runs after the domain step, again on the main thread. Failures
								// there are only logged, so setup still ends in OK.
								final val browserConfigApplyFuture =
									FutureUtils.flatMap(
										domainOverrideApplyFuture,
										ignored -> {
											final val newFuture = new CompletableFuture<Void>();
											scheduleOnMainThread(() -> {
												try {
													final val activity = paymentsConfig.getActivity();
													// Browser provider settings exist only for the
													// embedded-browser activity kind.
													if (activity instanceof ConfigWithoutIntegration.Payments.Activity.EmbeddedBrowser) {
														final val embeddedBrowser = (ConfigWithoutIntegration.Payments.Activity.EmbeddedBrowser)activity;
														BrowserUtils.setUserBlacklistedProviders(embeddedBrowser.getBlacklistedProviders());
														BrowserUtils.setEmbeddedProviderBlacklistEnabled(embeddedBrowser.isInternalProviderBlacklistEnabled());
														BrowserUtils.setUserBlacklistedTWAProviders(embeddedBrowser.getBlacklistedTWAProviders());
														BrowserUtils.setEmbeddedTWAProviderBlacklistEnabled(embeddedBrowser.isInternalTWAProviderBlacklistEnabled());
														BrowserUtils.setUserProviderWeights(embeddedBrowser.getProviderWeights());
														BrowserUtils.setUserFallbackToFirstAvailableTWA(embeddedBrowser.isFallbackToFirstAvailableTWAProvider());
													}
													PayStationCache.Companion.getInstance(getContext()); // warm up the cache
													Logger.debug("Initialized PayStation activity cache");
												} catch (Exception err) {
													Logger.warn(err, "Failed to initialize the PayStation cache");
													// Ignore
												}
												newFuture.complete(null);
											});
											return newFuture;
										},
										threadPool.getExecutorService()
									);

								FutureUtils.ifCompleted(
									browserConfigApplyFuture,
									ignored ->
										FutureUtils.completeAsRight(future, Optional.of(BillingResultHelper.OK)),
									threadPool.getExecutorService()
								);
							} else {
								FutureUtils.completeAsRight(
									future,
									OptionalUtils.of(
										!getBillingConnectionStateInternal().isClosed(),
										() -> BillingResult.forWrongState(
											"Connecting",
											BillingConnectionStatePrivonor.Connecting.getStaticName(),
											getBillingConnectionStateInternal()
										)
									)
								);
							}
						}
					},
					threadPool.getExecutorService()
				);
			} else {
				// Passes the current state to the handler above, which picks the answer.
				FutureUtils.completeAsLeft(future, Optional.of(connectionState));
			}
		}
	}

	@AnyThread
	@Override
	@NonNull
	public IBillingConnectionState getBillingConnectionState() {
		return getBillingConnectionStateInternal();
	}

	/**
	 * Answers from a fixed table of feature strings, and any unrecognised string gives
	 * UNKNOWN_FEATURE. Only fff is reported as supported.
	 */
	@AnyThread
	@Override
	@NonNull
	public BillingResult isFeatureSupported(@BillingClient.FeatureType @NonNull String feature) {
		switch (feature) {
			case "jjj":
				return BillingResultHelper.ALTERNATE_BILLING_UNSUPPORTED;
			case "ggg":
				return BillingResultHelper.BILLING_CONFIG_UNSUPPORTED;
			case "bbb":
				return BillingResultHelper.INAPP_MESSAGES_UNSUPPORTED;
			case "priceChangeConfirmation":
				return BillingResultHelper.PRICE_CHANGE_CONFIRMATION_UNSUPPORTED;
			case "fff":
				return BillingResultHelper.OK;
			case "subscriptions":
				return BillingResultHelper.SUBSCRIPTIONS_UNSUPPORTED;
			case "subscriptionsUpdate":
				return BillingResultHelper.SUBSCRIPTIONS_UPDATE_UNSUPPORTED;
			default:
				return BillingResultHelper.UNKNOWN_FEATURE;
		}
	}

	/**
	 * Authenticates if needed and hands the current auth token to the callback on the main thread.
	 * A client that is closed when called gets nothing. Unlike the other methods, delivery isn't
	 * checked against the state a second time.
	 */
	@AnyThread
	@Override
	public void getAuthenticationToken(@NonNull IAuthenticationTokenCallback callback) {
		if (getBillingConnectionStateInternal().isClosed()) {
			return;
		}

		val commonConfig = getConfig().getCommon();
		val watch = (!commonConfig.isDebugEnabled() ? null : new StartStopWatch());
		val future = authenticateAsync(watch != null ? (watch_ -> watch_.stop("[GetAuthenticationToken] Authenticated", Logger::verbose)) : null);

		FutureUtils.ifCompleted(
			future,
			(either) -> scheduleOnMainThread(() ->
				either.voidFold(
					billingResult -> callback.onAuthenticationTokenReceived(billingResult, null),
					authPayload -> callback.onAuthenticationTokenReceived(BillingResultHelper.OK, authPayload.authenticatorWithToken.authToken)
				)
			),
			threadPool.getExecutorService()
		);
	}

	@AnyThread
	BillingClientImplPrivonor(
		@NonNull Config.Integration.Privonor integration, @NonNull BillingClientImplArgsBase<ConfigWithoutIntegration> args
	) {
		// Casting to Application requires getApplicationContext() to return an Application;
		// otherwise the constructor throws ClassCastException.
		super(args);
		this.integration = integration;
		this.threadPool = args.getThreadPool();
		val applicationContext = (Application)args.getContext().getApplicationContext();
		this.focusMonitor = new FocusMonitor(applicationContext);
	}

	@AnyThread
	private void setBillingConnectionState(@NonNull IBillingConnectionStatePrivonor billingConnectionState) {
		// A plain volatile write. Callers that read and then write the state hold the instance
		// lock themselves.
		connectionState = billingConnectionState;
	}

	@AnyThread
	@NonNull
	private IBillingConnectionStatePrivonor getBillingConnectionStateInternal() {
		return connectionState;
	}

	/**
	 * Returns the shared authentication future and advances the state as needed. From Connected it
	 * creates an Authenticated state with a retried login, a store manager and a purchase manager
	 * that is either event-driven or inventory-paged. From an authenticated state it returns the
	 * in-flight future, or chains a re-authentication onto a finished one. Any other state fails
	 * with a wrong-state result. A new token triggers subsystem initialisation and, when events
	 * are configured, starts the event manager.
	 */
	@AnyThread
	@NonNull
	private CompletableFuture<Either<BillingResult, AuthPayload>> authenticateAsync(@Nullable Consumer<StartStopWatch> onProfilingEnded) {
		val watch = (onProfilingEnded == null ? null : new StartStopWatch());
		val auth = integration.getAuthentication();
		val authenticatedRetryPolicy =
			AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(
				getConfig().getCommon().getRetryPolicies(), RetryPolicies::getAuthenticateRetryProfileOverride,
				RetryProfile::getDefault
			);

		synchronized (this) {
			val connectionState_ = getBillingConnectionStateInternal();
			// Left is a future to return as is. Right is a new authenticated state whose future
			// still needs the post-login wrapping below.
			final Either<CompletableFuture<Either<BillingResult, AuthPayload>>, BillingConnectionStatePrivonor.IAuthenticated> result;
			if (connectionState_ instanceof BillingConnectionStatePrivonor.Connected) {
				val connected = (BillingConnectionStatePrivonor.Connected)connectionState_;
				Logger.debug("Performing initial authentication.");
				// Login attempts are retried with the authenticate profile.
				val authFuture =
					FutureUtils.runWithRetry(
						() -> AuthenticatorFactory.authenticate(auth, getContext(), threadPool),
						authenticatedRetryPolicy,
						threadPool.getExecutorService()
					);
				val maybeEvents = Optional.ofNullable(integration.getEvents());
				final PrivonorEventManager eventManager;
				final PrivonorPurchaseManager purchaseManager;
				// With an events config, purchases arrive as events and are pushed to
				// onPurchasesUpdated on the main thread, one at a time. Without it, purchases are
				// queried from the inventory page by page, 50 per page.
				if (maybeEvents.isPresent()) {
					val eventsConfig = maybeEvents.get();
					Logger.debug(
						"Created an event manager:\n\tDefaultQueryPeriod=%s\n\tQueryPeriodWhenExpecting=%s\n\tHandleExternalFreePurchases=%s\n\tHasCustomListener=%s",
							eventsConfig.getDefaultQueryPeriod() != null ? eventsConfig.getDefaultQueryPeriod().getPeriodMillis() + "ms" : "off",
							eventsConfig.getQueryProfileIfExpectingPurchases() != null ?
									StringUtils.format(
										"%dms (timeout=%dms max_tick_count=%s)",
										eventsConfig.getQueryProfileIfExpectingPurchases().getPeriod().getPeriodMillis(),
										eventsConfig.getQueryProfileIfExpectingPurchases().getTimeoutMillis(),
										eventsConfig.getQueryProfileIfExpectingPurchases().getMaxTickCount() > 0 ? eventsConfig.getQueryProfileIfExpectingPurchases().getMaxTickCount() : "n/a"
									) :
									"off",
							eventsConfig.isExternalFreePurchaseHandlingEnabled() ? "yes" : "no",
							eventsConfig.getEventListener() != null
					);
					eventManager = new PrivonorEventManager(getConfig().getCommon(), focusMonitor, threadPool);
					// A default query period gives the event manager a polling profile that never
					// expires.
					if (eventsConfig.getDefaultQueryPeriod() != null) {
						eventManager.applyQueryProfile(
							"__internal_default_query_profile__",
							EventQueryProfile.createInfinite(eventsConfig.getDefaultQueryPeriod())
						);
					}
					purchaseManager = new PrivonorPurchaseManagerEvents(
						eventsConfig,
						eventManager,
						either -> either.voidFold(
							Logger::error,
							purchase -> MainThreadScheduler.schedule(() ->
								getListener().onPurchasesUpdated(BillingResultHelper.OK, Collections.singletonList(purchase))
						   )
						)
					);
					// The app listener's boolean answer decides the result: true marks the event
					// CONSUME, false returns no result.
					if (eventsConfig.getEventListener() != null) {
						eventManager.addListener(event ->
							OptionalUtils.of(eventsConfig.getEventListener().onEvent(event), () -> PrivonorEventManager.ListenerResult.CONSUME)
						);
					}
				} else {
					eventManager = null;
					// The stop check lets paging end once the client is no longer authenticated.
					purchaseManager = new PrivonorPurchaseManagerInventory(
						50,
						getConfig().getCommon().isCollapseRestoredMultiUnitPurchases(),
						(offset, count, debugTag) -> checkIfAuthenticatedForPagedFetcher(offset, count, getBillingConnectionStateInternal(), debugTag)
					);
				}
				Logger.debug("Purchase query manager: " + purchaseManager.getClass().getSimpleName());
				result = Either.right(
					new BillingConnectionStatePrivonor.Authenticated(
						connected,
						FutureUtils.mapLeft(
							authFuture,
							(err) -> {
								// The failure is passed on unchanged. The state falls back to
								// Connected on the main thread, so the next call logs in afresh.
								Logger.errorD("Authentication failed: " + err.toString());
								scheduleOnMainThread(() -> {
									if ((getBillingConnectionStateInternal() instanceof BillingConnectionStatePrivonor.IAuthenticated)) {
										setBillingConnectionState(BillingConnectionStatePrivonor.Connected.getInstance());
									}
								});
								return err;
							},
							threadPool.getExecutorService()
						),
						eventManager,
						purchaseManager,
						new PrivonorStoreManager(integration.getAuthentication().getProjectId())
					)
				);
			} else if (connectionState_ instanceof BillingConnectionStatePrivonor.IAuthenticated) {
				val authenticated = (BillingConnectionStatePrivonor.IAuthenticated)connectionState_;
				Logger.debug("Already authenticated, re-using current state (or re-authenticating if needed)");
				CompletableFuture<Either<BillingResult, AuthPayload>> existingFuture = authenticated.getAuthFuture();
				// A finished future is chained with reauthenticate; an unfinished one is returned
				// so concurrent callers share it. flatMapRight passes an earlier failure through
				// without re-authenticating.
				result = existingFuture.isDone() ?
					Either.right(
						authenticated.withAuthFutureI(
							FutureUtils.flatMapRight(
								existingFuture,
								(authPayload) ->
									FutureUtils.runWithRetry(
										() -> authPayload.authenticatorWithToken.reauthenticate(getContext(), threadPool),
										authenticatedRetryPolicy,
										threadPool.getExecutorService()
									),
								threadPool.getExecutorService()
							)
						)
					) :
					Either.left(existingFuture);
			} else {
				result = Either.left(
					FutureUtils.completedAsLeft(
						BillingResult.forWrongState(
							"Authentication",
							BillingConnectionStatePrivonor.Connected.getStaticName(),
							connectionState_
						)
					)
				);
			}
			// Only a new state is wrapped and stored. The wrapped future is what every later
			// caller gets from the state.
			val future =
				result.getLeftOr(
					(newAuthenticated) -> {
						val newAuthenticated_ =
							newAuthenticated.withAuthFutureI(
								FutureUtils.map(
									newAuthenticated.getAuthFuture(),
									(either) -> either.flatMapRight(
										authPayload -> {
											// Only a new token needs the subsystems initialised,
											// the store manager's token refreshed and the event
											// manager started. A reused token passes straight
											// through.
											if (authPayload instanceof AuthPayload.WithNewToken) {
												val initEither = initPrivonor((AuthPayload.WithNewToken)authPayload, auth.getProjectId(), getConfig().getAnalytics(), watch != null ? (watch_ -> watch_.stop("[Authentication] Initialized Privonor", Logger::verbose)) : null);
												newAuthenticated.getStoreManager().updateAuthToken(authPayload.authenticatorWithToken.authToken);
												return initEither.flatMapRight(
													(authPayload_) -> {
														val startEither =
															OptionalUtils.fold(
																newAuthenticated.getEventManager(),
																(eventManager) ->
																	eventManager
																		.start(
																			auth.getProjectId(),
																			authPayload_.authenticatorWithToken.authToken
																		)
																		.mapLeft(Error::toBillingResult),
																Either::rightUnit
															);
														return startEither.mapRight(ignored -> authPayload_);
													}
												);
											} else {
												return Either.right(authPayload);
											}
										}
									),
									threadPool.getExecutorService()
								)
							);
						setBillingConnectionState(newAuthenticated_);
						return newAuthenticated_.getAuthFuture();
					}
				);
			// The profiling wrapper is per caller and leaves the shared future in the state
			// untouched.
			return (onProfilingEnded == null ? future :
				FutureUtils.map(
					future,
					either -> {
						onProfilingEnded.accept(watch);
						return either;
					},
					threadPool.getExecutorService()
				)
			);
		}
	}

	/**
	 * Holder classes for default payment settings. Under JVM class-initialisation rules, each
	 * instance is created the first time its holder class is used.
	 */
	@AnyThread
	private static final class DefaultInstances {

		public static final class UiProjectSettings {

			@NonNull
			public static final UiProjectSetting INSTANCE = new UiProjectSetting();

		}

		public static final class MobileSettings {

			@NonNull
			public static final com.privonor.android.store.entity.request.payment.MobileSettings
				INSTANCE = new com.privonor.android.store.entity.request.payment.MobileSettings();

		}

		public static final class UiMobileProjectSettingHeader {

			@NonNull
			public static final com.privonor.android.store.entity.request.payment.UiMobileProjectSettingHeader
				INSTANCE = new com.privonor.android.store.entity.request.payment.UiMobileProjectSettingHeader(true, "cross");

		}

		public static final class UiDesktopProjectSettingHeader {

			@NonNull
			public static final com.privonor.android.store.entity.request.payment.UiDesktopProjectSettingHeader
				INSTANCE = new com.privonor.android.store.entity.request.payment.UiDesktopProjectSettingHeader(true, true, true, true, "normal", true, "cross");

		}
	}

	/**
	 * Splits the configured redirect URI into scheme and host, where either part may be null.
	 * Without a configured URI it falls back to scheme app and host xpayment.<package>, for
	 * example xpayment.com.example.game.
	 */
	@NonNull
	private static RedirectUrl makePaymentRedirectUrl(@NonNull Context context, @NonNull ConfigWithoutIntegration.Payments paymentsConfig) {
		return Optional.ofNullable(paymentsConfig.getRedirectUri())
			.map(uri -> new RedirectUrl(uri.getScheme(), uri.getHost()))
			.orElseGet(() -> new RedirectUrl("app", "xpayment." + context.getPackageName()));
	}

	/**
	 * Creates a server order for one product and resolves with the order ID, access token and
	 * purchase details needed to launch and later finish the payment. Off the calling thread it
	 * assembles the payment options: redirect URL, locale, custom parameters, UI and redirect
	 * settings, browser type and install source. It then asks the store manager to create the
	 * order. Failures resolve as left results with a BillingResult.
	 */
	@AnyThread
	@NonNull
	private static CompletableFuture<Either<BillingResult, OrderInfo>> createOrderAsync(
		@NonNull BillingFlowParams billingFlowParams,
		@NonNull BillingFlowParams.ProductDetailsParams productDetailsParams,
		@Nullable Integer quantity,
		@NonNull Context context,
		@NonNull AuthenticatorWithToken authenticatorWithTokenProof,
		@NonNull ConfigWithoutIntegration.Common configCommon,
		@NonNull ConfigWithoutIntegration.Payments configPayments,
		@NonNull ConfigWithoutIntegration.Payments.Activity activity,
		@NonNull PrivonorStoreManager storeManager,
		@NonNull ThreadPool threadPool,
		@NonNull String nonce,
		@Nullable Consumer<StartStopWatch> onProfilingEnded
	) {
		val watch = (onProfilingEnded == null ? null : new StartStopWatch());
		val future = new CompletableFuture<Either<BillingResult, OrderInfo>>();
		val productDetails = productDetailsParams.getProductDetails();
		CompletableFuture.runAsync(() -> {
			Logger.debug("Started creating an order for a product (sku=%s)", productDetails.getProductId());

			val customRedirectUrl = configPayments.getRedirectUrl();
			val redirectUriBuilder = Uri.parse(customRedirectUrl != null ? customRedirectUrl : "app://xpayment." + context.getPackageName())
				.buildUpon();

			if (customRedirectUrl == null) {
				// Only auto-generated URLs are tagged with a nonce
				redirectUriBuilder.appendQueryParameter("__xrn", nonce);
			}

			val redirectUrl = redirectUriBuilder.build().toString();
			Logger.debug("Payments redirect URL: " + redirectUrl);

			val maybeLocale = OptionalUtils.or(
				configCommon.getLocaleOverride(),
				() -> OptionalUtils.of(configCommon.isFallbackToDeviceLocale(), LocaleInfo::getDefault)
			);
			// Currency, language and country all come from the same optional locale. With no
			// override and no fallback, all three stay null.
			@Nullable val currencyCode = maybeLocale.flatMap(localeInfo -> localeInfo.getCurrencyCode().map(NonEmptyString::getString)).orElse(null);
			@Nullable val language = maybeLocale.map(localeInfo -> localeInfo.getLocale().getLanguage()).orElse(null);
			@Nullable val country = maybeLocale.map(localeInfo -> localeInfo.getLocale().getCountry()).orElse(null);

			Logger.debug(
				"PayStation settings:\n   -> CurrencyCode: %s\n   -> Language: %s",
				NonEmptyString.of(currencyCode).map(NonEmptyString::toString).orElse("n/a"),
				NonEmptyString.of(language).map(NonEmptyString::toString).orElse("n/a")
			);

			val defaultUiProjectSettings = DefaultInstances.UiProjectSettings.INSTANCE;
			val defaultMobileSettings = DefaultInstances.MobileSettings.INSTANCE;
			val defaultUiMobileProjectSettingHeader = DefaultInstances.UiMobileProjectSettingHeader.INSTANCE;
			val defaultUiDesktopProjectSettingHeader = DefaultInstances.UiDesktopProjectSettingHeader.INSTANCE;

			val configTheme = configPayments.getTheme();

			final val maybeCustomUserIdNe = NonEmptyString.of(configPayments.getCustomUserId());
			final val maybeCustomPayloadNe = NonEmptyString.of(billingFlowParams.developerPayload);
			final val maybeCustomObfuscatedAccountIdNe = NonEmptyString.of(billingFlowParams.obfuscatedAccountId);
			final val maybeCustomObfuscatedProfileIdNe = NonEmptyString.of(billingFlowParams.obfuscatedProfileId);
			final val maybePaymentMethodId = Optional.ofNullable(billingFlowParams.paymentMethodId);
			final val maybeExternalTransactionId = NonEmptyString.of(billingFlowParams.externalTransactionId);
			// An unparsable tracking ID is logged and dropped rather than failing the order.
			final val maybeTrackingId =
				NonEmptyString.of(billingFlowParams.trackingId)
					.map(strNe -> {
						try {
							//noinspection ReplaceNullCheck
							return TrackingId.parse(strNe.getString());
						} catch (Exception err) {
							Logger.error(Error.of("Invalid tracking ID (id=%s):\n  %s", strNe, err.getMessage()));
							return null;
						}
					})
					.filter(Objects::nonNull);
			// Custom parameters are sent only when at least one value is present; otherwise the
			// options carry null.
			final boolean hasCustomParameters =
				maybeCustomUserIdNe.isPresent() || maybeCustomPayloadNe.isPresent() ||
				maybeCustomObfuscatedAccountIdNe.isPresent() || maybeCustomObfuscatedProfileIdNe.isPresent() ||
				maybeExternalTransactionId.isPresent() || maybeTrackingId.isPresent();

			final val maybeCustomParameters = OptionalUtils.of(
				hasCustomParameters,
				() -> {
					final val builder = new CustomParameters.Builder();
					maybeCustomUserIdNe.ifPresent(strNe -> builder.addParam(CustomParams.CUSTOM_USER_ID, new CustomParameters.Value.String(strNe.getString())));
					maybeCustomPayloadNe.ifPresent(strNe -> builder.addParam(CustomParams.CUSTOM_PAYLOAD, new CustomParameters.Value.String(strNe.getString())));
					maybeCustomObfuscatedAccountIdNe.ifPresent(strNe -> builder.addParam(CustomParams.CUSTOM_OBFUSCATED_ACCOUNT_ID, new CustomParameters.Value.String(strNe.getString())));
					maybeCustomObfuscatedProfileIdNe.ifPresent(strNe -> builder.addParam(CustomParams.CUSTOM_OBFUSCATED_PROFILE_ID, new CustomParameters.Value.String(strNe.getString())));
					maybeExternalTransactionId.ifPresent(strNe -> builder.addParam(CustomParams.CUSTOM_EXTERNAL_TRANSACTION_ID, new CustomParameters.Value.String(strNe.getString())));
					maybeTrackingId.ifPresent(trackingId -> builder.addParam(CustomParams.CUSTOM_TRACKING_ID, new CustomParameters.Value.String(trackingId.getValue())));
					return builder.build();
				}
			);

			// The close button follows the config when one is set. Without it, the button is shown
			// unless the activity is custom tabs.
			val mobileSettings = new com.privonor.android.store.entity.request.payment.MobileSettings(
				defaultMobileSettings.getMode(),
				new com.privonor.android.store.entity.request.payment.UiMobileProjectSettingHeader(
					OptionalUtils.fold(Optional.ofNullable(configPayments.getCloseButton()), ConfigWithoutIntegration.Payments.CloseButton::isVisible, () -> !Optional.ofNullable(configPayments.getActivity()).filter(ConfigWithoutIntegration.Payments.Activity::isCustomTabs).isPresent()),
					defaultUiMobileProjectSettingHeader.getCloseButtonIcon()
				),
				defaultMobileSettings.getFooter()
			);

			// Desktop settings are overridden only when the show-logo flag is set, and the other
			// header fields keep their defaults.
			val maybeDesktopSettings = Optional.ofNullable(configPayments.isShowLogoEnabled())
				.map(showLogoEnabled ->
					new DesktopSettings(
						new com.privonor.android.store.entity.request.payment.UiDesktopProjectSettingHeader(
							defaultUiDesktopProjectSettingHeader.isVisible(),
							showLogoEnabled,
							defaultUiDesktopProjectSettingHeader.getVisibleName(),
							defaultUiDesktopProjectSettingHeader.getVisiblePurchase(),
							defaultUiDesktopProjectSettingHeader.getType(),
							defaultUiDesktopProjectSettingHeader.getCloseButton(),
							defaultUiDesktopProjectSettingHeader.getCloseButtonIcon()
						)
					)
				);

			val uiProjectSettings = new UiProjectSetting(
				Optional.ofNullable(configTheme.getSize()).map(ConfigWithoutIntegration.Payments.Theme::sizeToString).orElseGet(defaultUiProjectSettings::getSize),
				Optional.ofNullable(configTheme.getStyle()).map(ConfigWithoutIntegration.Payments.Theme.Style::toString).orElse(defaultUiProjectSettings.getTheme()),
				defaultUiProjectSettings.getVersion(),
				maybeDesktopSettings.orElseGet(defaultUiProjectSettings::getDesktop),
				mobileSettings,
				defaultUiProjectSettings.getLicenseUrl(),
				defaultUiProjectSettings.getMode(),
				defaultUiProjectSettings.getUserAccount(),
				defaultUiProjectSettings.getGpQuickPaymentButton()
			);

			// An unset redirect condition and an unset timeout both default to 3.
			val settingsRedirectPolicy = new SettingsRedirectPolicy(
				ConfigWithoutIntegration.Payments.redirectConditionToString(Optional.ofNullable(configPayments.getRedirectCondition()).orElse(3)),
				Optional.ofNullable(configPayments.getRedirectTimeoutSecs()).orElse(3),
				"any",
				Optional.ofNullable(configPayments.getRedirectButtonText()).orElse(null)
			);

			val maybeExternalTransactionToken = Optional.ofNullable(billingFlowParams.externalTransactionToken);

			// Tells the server which kind of activity will display the payment. The value is
			// chosen by the activity's kind.
			final val browserType =
				activity.fold(
					() -> BrowserType.EXTERNAL,
					() -> BrowserType.WEB_VIEW,
					() -> BrowserType.CUSTOM_TABS,
					(ignored) -> BrowserType.TRUSTED_WEB_ACTIVITY
				);
			final val sdkTokenSettings = new SDKTokenSettings(maybeExternalTransactionToken.orElse(null), browserType);

			Logger.debug("BrowserType: %s (activity=%s)", browserType, activity);

			val paymentProjectSettings = new PaymentProjectSettings(
				uiProjectSettings,
				maybePaymentMethodId.orElse(null),
				redirectUrl,
				settingsRedirectPolicy,
				billingFlowParams.externalTransactionId,
				configPayments.isBuyButtonSolutionEnabled() ? Solution.BuyButton.INSTANCE : null,
				sdkTokenSettings,
				configPayments.isEmailCollectionConsentOptInEnabled()
			);

			InstallSource installSource = InstallSource.detect(context);
			Logger.debug(
				"InstallSource: " +
				Optional.ofNullable(installSource)
					.map(Object::toString).orElse("n/a")
			);

			val paymentOptions =
				new PaymentOptions(
					currencyCode,
					language,
					country,
					configCommon.isSandboxEnabled(),
					paymentProjectSettings,
					maybeCustomParameters.orElse(null),
					maybeTrackingId.orElse(null),
					installSource
				);
			// Quantity defaults to 1, and the launch flow always passes null.
			val actualQuantity = quantity != null ? quantity : 1;
			val createOrderFuture =
				storeManager.createOrderBySkuAsync(
					productDetails.getProductId(),
					paymentOptions,
					actualQuantity,
					maybeExternalTransactionToken.orElse(null)
				);

			FutureUtils.voidFold(
				createOrderFuture,
				err -> {
					// A specific error code in the server message adds a hint about the external
					// transaction ID setting to the log line.
					@NonNull val maybeSpecialHint = Optional.of(err.message).flatMap(s ->
						OptionalUtils.of(
							s.contains("[0401-2000]"),
							() -> StringUtils.format(
								"This might be related to the fact that the item you're trying to purchase has the `Use transaction's external ID`" +
								" setting enabled in the Publisher Account, but you're not specifying the ID via `%s.%s`, see" +
								" https://developers.privonor.com/doc/pay-station/references/faq/#faq_payments_q_new_transaction_external_id" +
								" for more information",
								BillingFlowParams.class.getSimpleName(),
								BillingFlowParams.ProductDetailsParams.class.getSimpleName()
							)
						)
					);

					Logger.error("Failed to create an order on Privonor (sku=%s): %s%s", productDetails.getProductId(), err, maybeSpecialHint.map(s -> " (" + s + ")").orElse(""));
					FutureUtils.completeAsLeft(
						future,
						Error
							.of(
								"Failed to create order for an item (sku=%s): %s",
								productDetails.getProductId(),
								err
							)
							.toBillingResult()
					);
				},
				(createOrderResponse) -> {
					Logger.debug(
						"Successfully created an order on Privonor (sku=%s order_id=%d access_token=%s)",
						productDetails.getProductId(),
						createOrderResponse.getOrderId(),
						createOrderResponse.getToken()
					);

					if (onProfilingEnded != null) {
						onProfilingEnded.accept(watch);
					}
					// An empty product ID can't form an OrderInfo, so the flow fails with code 4
					// even though the server order exists.
					val maybeSkuNE = NonEmptyString.of(productDetails.getProductId());
					OptionalUtils.voidFold(
						maybeSkuNE,
						skuNE ->
							FutureUtils.completeAsRight(
								future,
								new OrderInfo(
									createOrderResponse.getOrderId(),
									new AccessToken(createOrderResponse.getToken()),
									skuNE,
									actualQuantity,
									billingFlowParams.developerPayload,
									billingFlowParams.externalTransactionId,
									billingFlowParams.obfuscatedAccountId,
									billingFlowParams.obfuscatedProfileId,
									activity
								)
							),
						() -> {
							FutureUtils.completeAsLeft(
								future,
								BillingResult.create(
									4,
									"Product doesn't have a valid SKU specified"
								)
							);
						}
					);
				},
				threadPool.getExecutorService()
			);
		}, threadPool.getExecutorService());
		return future;
	}

	/**
	 * Fetches the whole catalogue page by page and tags each item with a locale. It stops early
	 * when the check reports an interruption, and a failed page is logged and ends the paging
	 * instead of failing it. The result is a code 4 error only when the pager yields no list.
	 */
	@AnyThread
	@NonNull
	private static CompletableFuture<Either<BillingResult, List<FetchedVirtualItem>>>
	fetchVirtualItemsAsync(
		int maxItemsPerPage, @Nullable LocaleInfo locale,
		@NonNull BiFunction<Integer, Integer, Boolean> onCheckIfInterrupted,
		@NonNull PrivonorStoreManager storeManager,
		boolean personalizedOnly, boolean requestGeoLocale,
		@NonNull ThreadPool threadPool,
		@Nullable Consumer<StartStopWatch> onProfilingEnded
	) {
		val watch = (onProfilingEnded == null ? null : new StartStopWatch());
		// Clamps the page size to the range 0 to 50. For example, 50 stays 50, 80 becomes 50 and
		// -5 becomes 0.
		final int maxItemsPerPage_ = Math.max(0, Math.min(maxItemsPerPage, 50));
		val maybeLocale = Optional.ofNullable(locale);

		val language = maybeLocale.map(info -> info.getLocale().getLanguage()).orElse(null);
		val country = maybeLocale.map(info -> info.getLocale().getCountry()).orElse(null);

		Logger.debug("Fetching all virtual items (requested_locale=%s request_geo_locale=%s)", maybeLocale.map(LocaleInfo::toString).orElse("n/a"), requestGeoLocale);

		CompletableFuture<Optional<List<FetchedVirtualItem>>> future =
			PagedFetcher.fetch(
				maxItemsPerPage_,

				threadPool.getExecutorService(),

				(offset, count) -> {
					// Checked before each page, so no request is sent once authentication is gone.
					if (onCheckIfInterrupted.apply(offset, count)) {
						return CompletableFuture.completedFuture(PagedFetcher.FetchResult.forFinished());
					}

					// Count is passed before offset here, the reverse of the callback's order.
					val newFuture =
						storeManager.queryVirtualItemsAsync(
							count, offset, language,
							null,
							country,
							requestGeoLocale,
							personalizedOnly
						);

					val fetchResultFuture =
						FutureUtils.fold(
							newFuture,
							err -> {
								Logger.errorD(err);
								return PagedFetcher.FetchResult.forFinished();
							},
							(virtualItemsResponse) -> {
								// Each item gets the page's geo locale from the server when
								// present, otherwise the requested locale, otherwise none.
								List<FetchedVirtualItem> fetchedVirtualItems = virtualItemsResponse
									.getItems().stream()
									.map(
										(virtualItem) -> new FetchedVirtualItem(
											virtualItem,
											OptionalUtils.or(
												Optional.ofNullable(virtualItemsResponse.getGeoLocale()),
												() -> maybeLocale.map(LocaleInfo::getLocale)
											)
											.orElse(null)
										)
									)
									.collect(Collectors.toList());

								// The server's has-more flag decides whether another page is
								// requested.
								return (virtualItemsResponse.getHasMore() ?
									PagedFetcher.FetchResult.forContinue(fetchedVirtualItems) :
									PagedFetcher.FetchResult.forFinished(fetchedVirtualItems));
							},
							threadPool.getExecutorService()
						);

					return fetchResultFuture;
				}
			);

		return FutureUtils.map(
			future,
			(maybeVirtualItems) -> {
				if (onProfilingEnded != null) {
					onProfilingEnded.accept(watch);
				}
				return Either.ofOptional(maybeVirtualItems, () -> BillingResult.create(4, "No products available"));
			},
			threadPool.getExecutorService()
		);
	}

	/**
	 * Builds the product details for one query from the shared catalogue future. Each requested
	 * product is matched by SKU. Depending on the flag, a missing product is skipped with a
	 * warning or fails the query with code 4. A result with no products at all also fails with
	 * code 4.
	 */
	@AnyThread
	@NonNull
	private static QueryProductsDetailsRequest createQueryProductsDetailsRequest(
		@NonNull QueryProductDetailsParams params,
		@NonNull CompletableFuture<Either<BillingResult, List<FetchedVirtualItem>>> fetchedVirtualItemsFuture,
		boolean skipNonExistentProducts,
		@NonNull ThreadPool threadPool,
		@Nullable Consumer<StartStopWatch> onProfilingEnded
	) {
		val watch = (onProfilingEnded == null ? null : new StartStopWatch());
		val future =
			FutureUtils.map(
				fetchedVirtualItemsFuture,
				(either) -> either
					.flatMapRight(fetchedVirtualItems -> {
						if (Logger.isAllowed(LogLevel.DEBUG)) {
							Logger.debug(
								"Fetched %d virtual item(s): [\n%s\n]",
								fetchedVirtualItems.size(),
								ListUtils.reduceToString(
									fetchedVirtualItems,
									(fetchedVirtualItem) ->
										"    -> sku=" + fetchedVirtualItem.getVirtualItem().getSku() + "|type=" + fetchedVirtualItem.getVirtualItem().getType() + "|price=" +
										Optional.ofNullable(fetchedVirtualItem.getVirtualItem().getPrice())
											.flatMap(price -> Optional.ofNullable(price.getAmountDecimal()).map(amount -> amount + ";" + price.getCurrencyId()))
											.orElse("n/a") + "|locale=" +
										fetchedVirtualItem.getLocale().map(Locale::toString).orElse("n/a"),
									"\n"
								)
							);
						}

						// Example: requesting a and b when only a was fetched gives [a] with
						// skipping on, and a code 4 error naming b with it off. If neither was
						// fetched, skipping produces an empty list and so the error below. The
						// combiner joins partial lists, and an error in either part makes the
						// whole result an error.
						@SuppressWarnings("RedundantTypeArguments") // infers incorrectly otherwise
						val productDetailsList =
							params.getProductList().parallelStream()
								.<Either<BillingResult, List<ProductDetails>>>reduce(
									Either.right(Collections.emptyList()),
									(aggregatedEither, product) ->
										aggregatedEither.flatMapRight(aggregatedList ->
											fetchedVirtualItems.parallelStream()
											.filter((fetchedVirtualItem) -> TextUtils.equals(fetchedVirtualItem.getVirtualItem().getSku(), product.getProductId()))
											.findFirst()
											.map((fetchedVirtualItem) ->
												ProductDetails.fromFetchedVirtualItem(fetchedVirtualItem)
												.mapRight( (productDetails) -> ListUtils.append(aggregatedList, productDetails) )
											)
											.orElseGet(() -> {
												val msg = StringUtils.format("Requested product (sku=%s) not available", product.getProductId());
												if (skipNonExistentProducts) {
													Logger.warn(msg);
													return Either.right(aggregatedList);
												}
												return Either.left(
													Error.of(msg).toBillingResult(
														/* responseCode= */ 4
													)
												);
											})
										),
									(aggregatedEitherA, aggregatedEitherB) ->
										aggregatedEitherA.flatMapRight(listA ->
											aggregatedEitherB.mapRight(listB -> ListUtils.concat(listA, listB))
										)
								)
								.flatMapRight((aggregatedList) -> {
									return
										(!aggregatedList.isEmpty() ?
											Either.right(aggregatedList) :
											Either.left(
												Error.of("No requested products could be fetched [%s]", ListUtils.reduceToString(params.getProductList(), QueryProductDetailsParams.Product::getProductId))
													.toBillingResult(
														/* responseCode= */ 4
													)
											)
										);
								});

						if (onProfilingEnded != null) {
							onProfilingEnded.accept(watch);
						}

						return productDetailsList;
					}),
				threadPool.getExecutorService()
			);
		// Wrapped so queryProductDetailsAsync can cache the request and share it between callers.
		return new QueryProductsDetailsRequest(future);
	}

	/**
	 * Sets the analytics tags and initialises the inventory module with the new token. Any
	 * exception becomes a left result; on success the same payload is returned.
	 */
	@AnyThread
	@NonNull
	private static Either<BillingResult, AuthPayload> initPrivonor(
		@NonNull AuthPayload.WithNewToken withNewToken,
		@NonNull ProjectId projectId,
		@NonNull ConfigWithoutIntegration.Analytics analyticsConfig,
		@Nullable Consumer<StartStopWatch> onProfilingEnded
	) {
		val watch = (onProfilingEnded == null ? null : new StartStopWatch());
		val authToken = withNewToken.authenticatorWithToken.authToken;

		try {
			initPrivonorAnalytics(analyticsConfig);
			XInventory.init(projectId.value, authToken.getToken());
		} catch (Exception err) {
			return Either.left(Error.of(err, "Failed to initialize Privonor subsystems").toBillingResult());
		}
		Logger.verbose("Initialized Privonor subsystems.");

		if (onProfilingEnded != null) {
			onProfilingEnded.accept(watch);
		}

		return Either.right(withNewToken);
	}

	/**
	 * Sends the same SDK name, SDK version and game engine values to the login, store, inventory
	 * and payments analytics. A null engine name or version is passed on as an empty string.
	 */
	private static void initPrivonorAnalytics(@NonNull ConfigWithoutIntegration.Analytics analyticsConfig) {
		val gameEngine = Optional.ofNullable(analyticsConfig.getGameEngine()).orElse("");
		val gameEngineVersion = Optional.ofNullable(analyticsConfig.getGameEngineVersion()).orElse("");

		com.privonor.android.login.util.AnalyticsUtils.setSdk("mobile");
		com.privonor.android.login.util.AnalyticsUtils.setSdkVersion("3.0.41");
		com.privonor.android.login.util.AnalyticsUtils.setGameEngine(gameEngine);
		com.privonor.android.login.util.AnalyticsUtils.setGameEngineVersion(gameEngineVersion);
		com.privonor.android.store.util.AnalyticsUtils.setSdk("mobile");
		com.privonor.android.store.util.AnalyticsUtils.setSdkVersion("3.0.41");
		com.privonor.android.store.util.AnalyticsUtils.setGameEngine(gameEngine);
		com.privonor.android.store.util.AnalyticsUtils.setGameEngineVersion(gameEngineVersion);
		com.privonor.android.inventory.util.AnalyticsUtils.setSdk("mobile");
		com.privonor.android.inventory.util.AnalyticsUtils.setSdkVersion("3.0.41");
		com.privonor.android.inventory.util.AnalyticsUtils.setGameEngine(gameEngine);
		com.privonor.android.inventory.util.AnalyticsUtils.setGameEngineVersion(gameEngineVersion);
		com.privonor.android.payments.util.AnalyticsUtils.setSdk("mobile");
		com.privonor.android.payments.util.AnalyticsUtils.setSdkVersion("3.0.41");
		com.privonor.android.payments.util.AnalyticsUtils.setGameEngine(gameEngine);
		com.privonor.android.payments.util.AnalyticsUtils.setGameEngineVersion(gameEngineVersion);
	}

	/**
	 * Derived from a fixed string's hash, which Java specifies, so the value is the same on every
	 * run. Both launch flows use it to start the payment and to recognise its result.
	 */
	private static final int RC_PRIVONOR_PAYMENT = Math.abs("privonor_payment_request_code".hashCode());

	/**
	 * Either part may be null. Callers pass only the non-null parts to the intent builder.
	 */
	private static final class RedirectUrl {
		@Nullable public final String scheme;
		@Nullable public final String host;

		public RedirectUrl(@Nullable String schema, @Nullable String host) {
			this.scheme = schema;
			this.host = host;
		}
	}

	/**
	 * Keys of the custom parameters that createOrderAsync attaches to an order.
	 */
	static final class CustomParams {
		@NonNull
		static final String CUSTOM_USER_ID = "custom_user_id";

		@NonNull
		static final String CUSTOM_PAYLOAD = "custom_payload";

		@NonNull
		static final String CUSTOM_OBFUSCATED_ACCOUNT_ID = "custom_oaid";

		@NonNull
		static final String CUSTOM_OBFUSCATED_PROFILE_ID = "custom_opid";

		@NonNull
		static final String CUSTOM_EXTERNAL_TRANSACTION_ID = "custom_etid";

		@NonNull
		static final String CUSTOM_TRACKING_ID = "custom_tid";
	}

	@AnyThread
	private static boolean checkIfAuthenticatedForPagedFetcher(
		int offset, int count, @NonNull IBillingConnectionStatePrivonor connectionState, @NonNull String debugTag
	) {
		// Returns true to stop paging, once the given state is no longer authenticated.
		if (!connectionState.isAuthenticated()) {
			Logger.verbose(
				"[%s] Stopping the fetching process due to the connection state not being '%s' anymore",
				debugTag,
				BillingConnectionStatePrivonor.Authenticated.getStaticName()
			);
			return true;
		}
		return false;
	}

	/**
	 * Wraps one purchase for the order, signed from the invoice and order IDs. A null signature or
	 * any exception becomes a left result whose message lists the SKU, quantity and both IDs.
	 */
	@NonNull
	private static Either<BillingResult, List<Purchase>> createBillingFlowResult(@NonNull OrderInfo orderInfo, long invoiceId) {
		try {
			final UUID signature = Purchase.generateSignature(invoiceId, orderInfo.orderId);
			if (signature == null) {
				throw new Exception("Failed to generate a signature for a payment result");
			}
			return (
				Purchase.createForPrivonor(
					orderInfo.skuNe,
					orderInfo.quantity,
					signature,
					invoiceId,
					orderInfo.orderId,
					orderInfo.developerPayload,
					orderInfo.externalTransactionId,
					orderInfo.obfuscatedAccountId,
					orderInfo.obfuscatedProfileId,
					null,
					null
				)
				.mapRight(Collections::singletonList)
			);
		} catch (Exception err) {
			return Either.left(
				Error.of(
					"Failed to create a payment result (sku=%s quantity=%d invoice_id=%d order_id=%d):\n  %s",
					orderInfo.skuNe,
					orderInfo.quantity,
					invoiceId,
					orderInfo.orderId,
					err.getMessage()
				).toBillingResult()
			);
		}
	}

	/**
	 * Polls the order status for a payment token through the retry scheduler until an invoice
	 * reaches a definitive status. A failed request ends polling at once. A response without a
	 * definitive invoice schedules another try, and running out of tries yields onExhausted's
	 * result or a generic one. An empty invoice list counts as a cancellation, through a
	 * placeholder invoice with ID -1.
	 */
	@NonNull
	private static CompletableFuture<Either<BillingResult, Server.OrderStatusInfo.Invoice>>
	queryInvoiceStatusAsync(
		@NonNull AccessToken accessToken,
		@Nullable Long expectedInvoiceId,
		boolean sandboxEnabled,
		@Nullable AsyncRetryScheduler.RetryPolicy retryPolicy,
		@Nullable AsyncRetryScheduler.Canceller canceller,
		@Nullable Supplier<BillingResult> onExhausted,
		@NonNull ThreadPool threadPool
	) {
		Logger.debug("Requesting invoice status (access_token=%s expected_invoice_id=%s)..", accessToken.getToken(), Optional.ofNullable(expectedInvoiceId).map(String::valueOf).orElse("n/a"));

		// A null policy falls back to the default profile.
		val retryPolicy_ = (retryPolicy != null ? retryPolicy : AsyncRetryScheduler.RetryPolicy.fromProfile(RetryProfile.getDefault()));
		// Tracks the last non-final status and a counter for repeats of it. The same status twice
		// in a row goes (S, 0) then (S, 1), and a new status resets the counter to 0. The value is
		// read only by the log lines.
		val state = new AtomicReference<Pair<InvoicesDataResponse.Status, Integer>>();
		CompletableFuture<Either<AsyncRetryScheduler.Failure, Server.OrderStatusInfo.Invoice>> retryFuture =
			AsyncRetryScheduler.run(
				retryPolicy_
				.withOnExhausted(() -> {
					Logger.warnD(
						"Were unable to get a final invoice status after multiple attempts, the order was either unexpectedly canceled or got stuck in processing (" +
						"access_token=%s expected_invoice_id=%s)",
						accessToken.getToken(),
						Optional.ofNullable(expectedInvoiceId).map(String::valueOf).orElse("n/a")
					);
					return OptionalUtils.fold(
						Optional.ofNullable(onExhausted),
						Supplier::get,
						() -> Error.of("Exhausted all attempts to query actual invoice status (token=%s)", accessToken.getToken()).toBillingResult()
					);
				}),
				canceller,
				() -> {
					Logger.debug("Trying to acquire invoice status (access_token=%s expected_invoice_id=%s)", accessToken.getToken(), Optional.ofNullable(expectedInvoiceId).map(String::valueOf).orElse("n/a"));
					val future = Server.queryOrderStatusAsync(accessToken, sandboxEnabled, threadPool.getExecutorService());
					// A transport error terminates polling instead of retrying.
					return FutureUtils.fold(
						future,
						err -> Either.left(AsyncRetryScheduler.Action.forTerminate(Error.of("Failed to fetch invoice status (access_token=%s expected_invoice_id=%s): '%s'", accessToken.getToken(), Optional.ofNullable(expectedInvoiceId).map(String::valueOf).orElse("n/a"), err))),
						orderStatusInfo -> {
							// No invoices at all are treated as a cancellation
							val invoices = (orderStatusInfo.getInvoices().isEmpty() ?
								List.of(new Server.OrderStatusInfo.Invoice(InvoicesDataResponse.Status.CANCELED, -1, null)) :
								orderStatusInfo.getInvoices()
							);

							val getDefinitiveInvoice =
								(Function<List<Server.OrderStatusInfo.Invoice>,	Optional<Server.OrderStatusInfo.Invoice>>)
								invoices_ -> {
									// The first CANCELED or finished invoice wins, in the order
									// the server listed them.
									val maybeInvoice = invoices_.stream().filter(invoice -> invoice.getStatus() == InvoicesDataResponse.Status.CANCELED || invoice.getStatus().isFinishedStatus()).findFirst();
									return OptionalUtils.or(
										maybeInvoice,
										() -> {
											// The expected invoice may not be listed yet; that asks for another attempt.
											if (invoices_.isEmpty()) {
												return Optional.<Server.OrderStatusInfo.Invoice>empty();
											}
											// Otherwise the last invoice in the list is the one
											// whose status is tracked.
											val invoice = invoices_.get(invoices_.size() - 1);
											val status = invoice.getStatus();
											val state_ = state.get();
											Logger.debug("Received invoice status: %s (token=%s)", status, accessToken.getToken());
											if (state_ != null && state_.first == status) {
												val newAttemptIndex = state_.second + 1;
												state.set(Pair.create(status, newAttemptIndex));
											} else {
												state.set(Pair.create(status, 0));
											}
											//noinspection Convert2MethodRef
											return Optional.<Server.OrderStatusInfo.Invoice>empty();
										}
									);
								};

							// With an expected invoice ID, only that invoice is considered; otherwise the
							// first canceled or finished invoice among all of them is taken.
							val maybeDefinitiveInvoice =
								getDefinitiveInvoice.apply(
									expectedInvoiceId != null ?
										invoices.stream().filter(invoice -> invoice.getInvoiceId() == expectedInvoiceId).collect(Collectors.toList()) :
										invoices
								);

							// Example with expected ID 42: a response of [41 DONE] filters to an
							// empty list, so this attempt retries; without an expected ID, 41 DONE
							// ends polling. The -1 placeholder never matches an expected ID, so it
							// ends polling only when no ID is expected.
							if (!maybeDefinitiveInvoice.isPresent()) {
								Logger.debug(
									"Waiting on a definitive invoice status, will attempt to query the status again (token=%s last_known_status=%s)",
									accessToken.getToken(),
									Optional.ofNullable(state.get()).map(lastState -> lastState.first.toString()).orElse("n/a")
								);
							}

							// Empty means try again; a present invoice ends polling with it.
							return Either.ofOptional(maybeDefinitiveInvoice, AsyncRetryScheduler.Action::forTryAgain);
						},
						threadPool.getExecutorService()
					);
				}
			);
		// Scheduler failures become BillingResults, and a definitive invoice passes through after
		// being logged.
		val future =
			FutureUtils.map(
				retryFuture,
				either -> either.mapLeft(AsyncRetryScheduler.Failure::toBillingResult).mapRight(invoice -> {
					Logger.debug("Received an invoice status: '%s' (completed_order_id=%d invoice_id=%d expected_invoice_id=%s)", invoice.getStatus(), invoice.getCompletedOrderId().orElse((long)-1), invoice.getInvoiceId(), Optional.ofNullable(expectedInvoiceId).map(String::valueOf).orElse("n/a"));
					return invoice;
				}),
				threadPool.getExecutorService()
			);
		return future;
	}

	/**
	 * Turns an order's invoice status into purchases. DONE creates the purchase. A real invoice
	 * with another status fails with code 6 when cancellation reasons are on, and every other case
	 * becomes a code 1 cancellation. Exhausting the retries gives code 6 or 1 by the same flag.
	 */
	@NonNull
	private static CompletableFuture<Either<BillingResult, List<Purchase>>>
	queryOrderStatusAsync(
		@NonNull OrderInfo orderInfo,
		@Nullable Long expectedInvoiceId,
		boolean sandboxEnabled,
		boolean queryCancellationReason,
		@Nullable AsyncRetryScheduler.RetryPolicy retryPolicy,
		@Nullable AsyncRetryScheduler.Canceller canceller,
		@NonNull ThreadPool threadPool
	) {
		Logger.debug("Requesting order status (order_id=%d sku=%s)..", orderInfo.orderId, orderInfo.skuNe);
		val onExhausted = (Supplier<BillingResult>)(() ->
			Error
				.of(
					"Payment flow has failed because order status couldn't be queried (order_id=%s sku=%s)",
					orderInfo.orderId,
					orderInfo.skuNe
				)
				.toBillingResult(
					queryCancellationReason ? 6 : 1
				)
		);
		val future = BillingClientImplPrivonor.queryInvoiceStatusAsync(
			orderInfo.accessToken,
			expectedInvoiceId,
			sandboxEnabled,
			retryPolicy,
			canceller,
			onExhausted,
			threadPool
		);
		return FutureUtils.map(
			future,
			either -> either.flatMapRight(invoice -> {
				Logger.debug(
					"Received an order status from the server: '%s' (order_id=%d completed_order_id=%d sku=%s invoice_id=%d)",
					invoice.getStatus(),
					orderInfo.orderId,
					invoice.getCompletedOrderId().orElse((long) -1),
					orderInfo.skuNe,
					invoice.getInvoiceId()
				);

				Either<BillingResult, List<Purchase>> resultEither;
				// Only DONE creates a purchase. Other finished statuses fall through to the
				// failure branches.
				if (invoice.getStatus() == InvoicesDataResponse.Status.DONE) {
					resultEither = BillingClientImplPrivonor.createBillingFlowResult(orderInfo, invoice.getInvoiceId());
				}
				else if (queryCancellationReason && invoice.getInvoiceId() != -1) {
					resultEither = Either.left(
						Error.of(
							"Payment flow has failed (order_id=%d sku=%s status=%s)",
							orderInfo.orderId,
							orderInfo.skuNe,
							invoice.getStatus()
						)
						.toBillingResult(6)
					);
				}
				else {
					resultEither = Either.left(
						Error.of(
							"Payment flow has been canceled (order_id=%d sku=%s)",
							orderInfo.orderId,
							orderInfo.skuNe
						)
						.toBillingResult(1)
					);
				}
				return resultEither;
			}).mapLeft(billingResult -> {
				// Every failure is logged once here, at debug level, before it is returned.
				Logger.debug(billingResult.toString());
				return billingResult;
			}),
			threadPool.getExecutorService()
		);
	}
}
