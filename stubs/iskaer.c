/* Stand-in for the vendor's native library libiskaer, which NfcReadClient loads. Its only native
 * method, iskaerNativeMethod, is never called, so the stand-in is empty. */
