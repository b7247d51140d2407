/*
 * Wraps a list of Cvx entries in a body field, readable directly or through accessors.
 */
package com.valdanix.ibb.models;

import java.util.List;

public class CptBody {
    public List<Cvx> getBody() {
        return body;
    }

    public void setBody(List<Cvx> body) {
        this.body = body;
    }

    public List<Cvx> body;
}
