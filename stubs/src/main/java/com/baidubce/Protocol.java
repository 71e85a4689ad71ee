// Stand-in for the object-storage client library (com.baidubce): the connection protocol.
package com.baidubce;

public enum Protocol {
    HTTP, HTTPS
}
