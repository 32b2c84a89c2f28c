package com.bellato.codexcontrol;

/** Trusted enrolment of a computer: the state between the shown code and the credential's upload. */
final class PilotEnrollmentFlow {
    private PilotEnrollmentFlow() {}

    static final class PendingUpload {
    }
}
