/*
 * Parses the JSON body of a payments query response into typed values. valueOf(String) parses the
 * text, and the private overload reads five string fields and passes them to the constructor. The
 * constructor looks up the Currency and takes its default fraction digits as the exponent. It then
 * uses that exponent to turn both the amount and the tip text into scaled integers through
 * Utils.parseAmountExpN and Tip.parse. Parse failures become HttpsServerException.
 */
package com.dallemex.testhost.api.commands;

import com.dallemex.mpi.enums.TransactionType;
import com.dallemex.testhost.api.HttpsServerException;
import com.dallemex.testhost.utils.Utils;

import java.text.ParseException;
import java.util.Currency;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryPaymentsPostResponse {
    private static final Logger LOGGER = LoggerFactory.getLogger(QueryPaymentsPostResponse.class);

    private final String       mDeviceSerial;
    private final String       mTransactionID;
    private final TransactionType   mTransactionType;
    private final Currency     mCurrency;
    /**
     * Amount before tip, as the integer from Utils.parseAmountExpN at the currency's exponent.
     */
    private final int          mAmountExpN;
    private final Tip          mTip;


    public QueryPaymentsPostResponse(String deviceSerial,
                                     String amount,
                                     String currency,
                                     String tip,
                                     String transactionID,
                                     TransactionType transactionType
                                     ) throws HttpsServerException {
        this.mDeviceSerial    = deviceSerial;
        this.mTransactionID   = transactionID;
        this.mTransactionType = transactionType;
        // An unknown currency code makes Currency.getInstance throw IllegalArgumentException,
        // which is not turned into HttpsServerException here or in valueOf.
        this.mCurrency = Currency.getInstance(currency);
        // For example, 2 for GBP and 0 for JPY.
        int exp = this.mCurrency.getDefaultFractionDigits();
        try {
            this.mAmountExpN = Utils.parseAmountExpN(amount, exp);
        } catch (ParseException e) {
            throw new HttpsServerException(e);
        }
        // The tip uses the same exponent as the amount, so both values share one scale.
        this.mTip = Tip.parse(tip, exp);
    }

    public static QueryPaymentsPostResponse valueOf(String postResponse) throws HttpsServerException {
        JSONObject serviceResponse;
        try {
            serviceResponse = new JSONObject(postResponse);
        } catch (JSONException e) {
            throw new HttpsServerException(e);
        }

        return valueOf(serviceResponse);
    }

    private static QueryPaymentsPostResponse valueOf(JSONObject serviceResponse)
            throws HttpsServerException {
        LOGGER.trace("QueryPaymentsPostResponse.valueOf: {}", serviceResponse);
        try {
            // Every field, amount and tip included, must be a JSON string; the transaction type is
            // always Purchase and is not read from the response.
            return new QueryPaymentsPostResponse(
                    serviceResponse.getString("deviceSerial"),
                    serviceResponse.getString("amount"),
                    serviceResponse.getString("currency"),
                    serviceResponse.getString("tipAmount"),
                    serviceResponse.getString("transactionID"),
                    TransactionType.Purchase
             );

        } catch (JSONException e) {
            throw new HttpsServerException("Invalid JSON", e);
        }
    }

    public String getTransactionID() {
        return mTransactionID;
    }

    public String getDeviceSerial() {
        return mDeviceSerial;
    }

    public Currency getCurrency() {
        return mCurrency;
    }

    public Tip getTip() {
        return mTip;
    }

    public int getPreTipAmountExpN() { return mAmountExpN; }

    public TransactionType getTransactionType() {
        return mTransactionType;
    }
}
