package io.dalvimex.snappy.client.model.reward;

import io.dalvimex.snappy.client.model.menu.DepositBonus;

import java.util.ArrayList;
import java.util.List;

/**
 * Options of a self-service deposit: preset amounts, whether another amount may be entered, and
 * the bonuses by amount.
 */
public class DepositCustomizationResponse {

    public List<Double> amounts = new ArrayList<>();

    public boolean allowCustomizedAmount;

    public List<DepositBonus> bonuses = new ArrayList<>();
}
