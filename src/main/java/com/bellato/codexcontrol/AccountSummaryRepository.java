/*
 * Supplies an account summary through one current() call. The nested AccountSummary value
 * normalizes its inputs and shows a balance only when it is synced and in CNY. Unavailable is a
 * fallback repository that reports a zero CNY balance in the UNAVAILABLE state for a fixed email.
 */
package com.bellato.codexcontrol;

import java.util.Locale;

interface AccountSummaryRepository {

    AccountSummary current();

    final class AccountSummary {

        enum SyncState {
            SYNCED,
            STALE,
            UNAVAILABLE
        }

        final String displayName;
        final String email;
        final String currency;
        final long availableMinor;
        final SyncState syncState;

        /**
         * Nulls become empty strings and text is trimmed, and a null state becomes UNAVAILABLE, so
         * no field is ever null.
         */
        AccountSummary(
                String displayName,
                String email,
                String currency,
                long availableMinor,
                SyncState syncState
        ) {
            this.displayName = displayName == null ? "" : displayName.trim();
            this.email = email == null ? "" : email.trim();
            this.currency = currency == null ? "" : currency.trim();
            this.availableMinor = availableMinor;
            this.syncState = syncState == null ? SyncState.UNAVAILABLE : syncState;
        }

        /**
         * Both conditions must hold: a synced balance in another currency, or an unsynced CNY one,
         * gets the placeholder from formattedBalance.
         */
        boolean hasSyncedBalance() {
            return syncState == SyncState.SYNCED && "CNY".equals(currency);
        }

        /**
         * For example, 123456 with SYNCED and CNY formats as ¥1,234.56 with grouping; otherwise
         * fixed placeholder text is returned.
         */
        String formattedBalance() {
            if (!hasSyncedBalance()) {
                return "额度待同步";
            }
            // availableMinor is stored in fen (1/100 yuan)
            return String.format(Locale.CHINA, "¥%,.2f", availableMinor / 100D);
        }
    }

    final class Unavailable implements AccountSummaryRepository {

        private final String email;

        Unavailable(String email) {
            this.email = email == null ? "" : email.trim();
        }

        @Override
        public AccountSummary current() {
            // Because the state is UNAVAILABLE, formattedBalance on this summary always returns
            // the placeholder even though the currency is CNY.
            return new AccountSummary(
                    "",
                    email,
                    "CNY",
                    0L,
                    AccountSummary.SyncState.UNAVAILABLE
            );
        }
    }
}
