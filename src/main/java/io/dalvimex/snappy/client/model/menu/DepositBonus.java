package io.dalvimex.snappy.client.model.menu;

import java.util.List;

/**
 * Bonus for a deposit within [amountDepositMin, amountDepositMax]; equal bounds mean one amount,
 * a max of -1 means any amount from the min.
 */
public class DepositBonus {

    public double amountDepositMin;

    public double amountDepositMax;

    public double bonusCash;

    public int bonusPoints;

    public List<BonusCoupon> bonusCoupons;
}
