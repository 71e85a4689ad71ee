/*
 * Stand-in for the echo canceller's engine library libhouyi_aec.so, which AECJni loads before
 * libBaiduSpeechAEC.so. The stand-in's work is all in BaiduSpeechAEC.c, so this library is empty.
 */
