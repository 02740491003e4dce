package io.dalvimex.snappy.client.model.reward;

import java.util.ArrayList;
import java.util.List;

/**
 * Options of a self-service gift card: preset amounts, whether another amount may be entered, and
 * the bonuses the receiver gets.
 */
public class GiftcardSelfcareCustomization {

    public List<Double> amounts = new ArrayList<>();

    public boolean allowCustomizedAmount;

    public DepositCustomizationResponse bonusesForReceiver;
}
