package com.obvovan.ptouch.sdk;

/**
 * Status reply of the TD models, decoded like the PJ reply.
 */
public class TdStatus extends PjStatus {
}
