/*
 * The tip modes that Tip.parse picks from its input text and that Tip's methods switch on.
 */
package com.dallemex.testhost.api.commands;

public enum  TipType {
    NoTip,
    PromptUser,
    UseGivenValue,
}
