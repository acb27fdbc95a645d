/*
 * Builds a list of senders from raw addresses, keeping each one with its domain stripped.
 */
package com.zalrebex.zangi.core.model.sms;

import android.text.TextUtils;

import com.zalrebex.zangi.core.util.PhoneUtils;

import java.util.ArrayList;
import java.util.List;

public class InstMessageRequestStatuses {
    private List<String> froms = new ArrayList<>();

    public InstMessageRequestStatuses(List<String> mlist) {
            // Keeps input order and duplicates; an entry whose stripped form is empty is dropped.
            for (String from : mlist) {
                String domainFrom = PhoneUtils.stripDomain(from);
                if (!TextUtils.isEmpty(domainFrom)) {
                    this.froms.add(domainFrom);
                }
            }
    }

    public List<String> getFroms() {
            return froms;
        }

    /**
     * Replaces the list as given, without stripping domains from its entries.
     */
    public void setFroms(List<String> froms) {
            this.froms = froms;
        }
}
