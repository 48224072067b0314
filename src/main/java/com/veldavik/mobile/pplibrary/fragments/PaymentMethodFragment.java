package com.veldavik.mobile.pplibrary.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.utils.POperatorSettings;
import com.veldavik.mobile.pplibrary.utils.Strings;

/**
 * The payment method buttons. Each button calls its handler on the host activity
 * (onZoneCashButtonClick, onCCButtonClick, onPayUsingPaypalButtonClick, onFAButtonClick,
 * onValidationButtonClick).
 */
public class PaymentMethodFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment_method, container, false);

        ((Button) view.findViewById(R.id.zoneCashPaymentButton)).setText(Strings.get(R.string.sm_zonecash));
        ((Button) view.findViewById(R.id.cardPaymentButton)).setText(Strings.get("pm_credit_card"));
        ((Button) view.findViewById(R.id.paypalPaymentButton)).setText(Strings.get(R.string.payment_method_paypal));
        ((Button) view.findViewById(R.id.familyAccountPaymentButton)).setText(Strings.get(R.string.sm_family_account));
        ((Button) view.findViewById(R.id.validationPaymentButton)).setText(Strings.get("pm_validation"));

        return view;
    }

    /**
     * Shows the methods that can pay here, by the same rules as
     * POperatorSettings.isOnlyOneValidPaymentMethod. In a ZoneCash purchase or funding-source flow
     * only the card and PayPal can pay, each as far as the wallet allows it. When a single method
     * is left it is chosen at once.
     */
    public void showPaymentMethods(POperatorSettings operatorSettings, boolean purchaseFlow, boolean fundingSourceFlow,
                                   boolean walletFundingCCEnabled, boolean walletFundingPaypalEnabled,
                                   int zoneCashOfferCount, int familyCount) {
        boolean walletFlow = purchaseFlow || fundingSourceFlow;

        boolean card = walletFlow ? walletFundingCCEnabled : operatorSettings.getCardBillingEnabled() > 0;
        boolean paypal = walletFlow ? walletFundingPaypalEnabled : operatorSettings.getPaypalEnabled() > 0;
        boolean zoneCash = !walletFlow && zoneCashOfferCount >= 1 && operatorSettings.getZonecashEnabled() > 0;
        boolean familyAccount = !walletFlow && operatorSettings.getFamilyAccountEnabled() > 0 && familyCount > 0;
        boolean validation = !walletFlow && operatorSettings.getValidationBillingEnabled() > 0;

        View view = getView();
        Button onlyButton = null;
        int shown = 0;

        int[] buttonIds = {R.id.zoneCashPaymentButton, R.id.cardPaymentButton, R.id.paypalPaymentButton, R.id.familyAccountPaymentButton, R.id.validationPaymentButton};
        boolean[] visible = {zoneCash, card, paypal, familyAccount, validation};
        for (int i = 0; i < buttonIds.length; i++) {
            Button button = (Button) view.findViewById(buttonIds[i]);
            button.setVisibility(visible[i] ? View.VISIBLE : View.GONE);
            if (visible[i]) {
                onlyButton = button;
                shown++;
            }
        }

        if (shown == 1) {
            onlyButton.performClick();
        }
    }
}
