package com.torvofen;

/**
 * OK only closes the dialog.
 */
final class SharedMessageOkListener extends VerifyCodeOkListener {
}
