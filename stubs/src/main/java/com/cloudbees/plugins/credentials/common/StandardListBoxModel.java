// Stand-in for the credentials plug-in: only what the plug-in calls and what the host needs to hand it in.
package com.cloudbees.plugins.credentials.common;

import com.cloudbees.plugins.credentials.CredentialsProvider;
import hudson.model.Item;
import java.util.ArrayList;
import java.util.List;

/** The options of a credentials select box. */
public class StandardListBoxModel extends ArrayList<StandardListBoxModel.Option> {
    public record Option(String name, String value) { }

    public void includeEmptyValue() { add(new Option("- none -", "")); }

    /** One option per stored credential of that type, its value the credential's id. */
    public void includeAs(Object auth, Item item, Class<?> type, List<?> domainRequirements) {
        // Ignores auth, item and domains, unlike the real credentials model.
        CredentialsProvider.STORE.forEach((id, c) -> { if (type.isInstance(c)) add(new Option(id, id)); });
    }

    /** Adds the value when no option has it. */
    public void includeCurrentValue(String value) {
        if (value != null && stream().noneMatch(o -> o.value().equals(value))) add(new Option(value, value));
    }
}
