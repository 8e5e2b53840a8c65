/*
 * Validates AutoCompleteTextView input as an email address with the platform's email pattern,
 * replacing failing text with an empty string.
 */
package com.valnonix.slim.im.ui.activities;

import android.text.TextUtils;
import android.util.Patterns;
import android.widget.AutoCompleteTextView;

import java.util.regex.Pattern;

public class EmailAddressValidator implements AutoCompleteTextView.Validator {

  private static final Pattern EMAIL_ADDRESS = Patterns.EMAIL_ADDRESS;

  @Override
  public boolean isValid(CharSequence text) {
    return !TextUtils.isEmpty(text) && isValidAddress(text.toString());
  }

  private static boolean isValidAddress(String address) {
    // find accepts a match anywhere, so text with extra characters around an address still passes.
    return EMAIL_ADDRESS.matcher(address).find();
  }

  @Override
  public CharSequence fixText(CharSequence invalidText) {
    return "";
  }
}
