package com.obvovan.ptouch.sdk;

/**
 * Status reply of the QL models, decoded like the PJ reply.
 */
public class QlStatus extends PjStatus {
}
