/*
 * Builds the typed parameter values of a BDSMessage. intParam and objectParam fill the public
 * fields of the two subclasses, and getValue hands back whatever was stored, which is how
 * BDSMessage.getJsonParamsString reads it.
 */
package com.baidu.speech.core;

/** A typed parameter value of a BDSMessage. */
public abstract class BDSParamBase {

    public abstract Object getValue();

    public static BDSIntParam intParam(int value) {
        BDSIntParam param = new BDSIntParam();
        param.iValue = value;
        return param;
    }

    public static BDSObjectParam objectParam(Object value, String className) {
        BDSObjectParam param = new BDSObjectParam();
        param.iValue = value;
        param.iClass = className;
        return param;
    }

    public static class BDSIntParam extends BDSParamBase {
        public int iValue;

        @Override
        public Object getValue() {
            // The int is boxed to an Integer, so a JSON log line shows it as a number.
            return iValue;
        }
    }

    public static class BDSObjectParam extends BDSParamBase {
        public Object iValue;
        public String iClass;

        @Override
        public Object getValue() {
            return iValue;
        }
    }
}
