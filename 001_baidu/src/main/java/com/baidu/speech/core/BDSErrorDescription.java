/*
 * Packs errorDomain above 16 bits and errorCode's low 16 bits: domain 2, code 5 gives 0x20005.
 */
package com.baidu.speech.core;

public class BDSErrorDescription {
    public int errorDomain;
    public int errorCode;
    public String errorDescription;

    public int getDetailCode() {
        int ret = errorDomain << 16;
        ret |= (errorCode & 0xffff);
        return ret;
    }
}
