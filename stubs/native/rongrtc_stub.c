/* Stands in for the media engine's native library (lib_RongRTC_so.so): CenterManager loads it
 * with System.loadLibrary; the Java stand-in in stubs/java does the work, so it holds nothing. */
void rongrtc_stub_native(void) {}
