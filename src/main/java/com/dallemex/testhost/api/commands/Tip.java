/*
 * Holds a tip instruction: no tip, prompt the customer, or a fixed amount as a scaled integer.
 * parse reads "NA" or "PROMPT" in any case, and anything else is parsed as an amount at the given
 * exponent. valueAsString renders the tip back as "NA", "PROMPT" or the scaled integer, not the
 * original amount text. The constructor rejects negative values, so every instance holds a value
 * of zero or more.
 */
package com.dallemex.testhost.api.commands;

import com.dallemex.testhost.api.HttpsServerException;
import com.dallemex.testhost.utils.Utils;

import java.text.ParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Tip {
    private static final Logger LOGGER = LoggerFactory.getLogger(Tip.class);
    private final TipType mType;
    private final int mTipExpN;

    public Tip(TipType type, int tipExpN)  throws HttpsServerException {
        if (tipExpN < 0) {
            throw new HttpsServerException("Tip cannot be negative");
        }
        this.mType = type;
        this.mTipExpN = tipExpN;
    }

    public static Tip parse(String tip, int exp) throws HttpsServerException {
        switch (tip.toUpperCase())
        {
            case "NA":
                  // The modes that carry no amount store 0.
                  return new Tip(TipType.NoTip, 0);
            case "PROMPT":
                return new Tip(TipType.PromptUser, 0);
            default:
                try {
                    int tipValue = Utils.parseAmountExpN(tip, exp);
                    return new Tip(TipType.UseGivenValue, tipValue);
                } catch (ParseException e) {
                    throw new HttpsServerException("Can't parse tip amount", e);
                }
        }
    }

    public String valueAsString () {
        switch (mType)  {
            case NoTip:
                return "NA";
            case PromptUser:
                return "PROMPT";
            case UseGivenValue:
            default:
                // A given value is rendered as its scaled integer, such as "1250", not as the
                // parsed amount text.
                return Integer.toString(mTipExpN);
        }
    }

    public TipType getType() {
        return mType;
    }

    public int getValueExpN() {
        return mTipExpN;
    }

    @Override
    public String toString() {
        return "Tip(" + getTipDisplayString("") + ')';
    }

    public String getTipDisplayString(String currencySymbol)
    {
        switch (mType) {
            case NoTip:
                return "None";
            case PromptUser:
                return "Prompt Customer";
            case UseGivenValue:
                // Divides by 100 to print two decimals: 1250 with symbol "£" gives "£12.50".
                return String.format("%s%.02f", currencySymbol, (mTipExpN / 100.0f));
            default:
                LOGGER.error("Unknown TipType: {}", mType);
                return "Error";
        }
    }
}
