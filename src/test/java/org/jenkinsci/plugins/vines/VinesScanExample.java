/*
 * Runs one VinesScanBuilder the way a host would. Arguments of the form name=value become form
 * fields, and credential=ID:SECRET puts a string credential into the store. With global ADMINISTER
 * granted, it prints the display name, the targetUrl check and the credential ids. It then builds
 * the step by reflection, using the constructor parameter names listed in the
 * VinesScanBuilder.stapler resource. Finally it runs perform on a build under target/example,
 * prints Jenkins-style SUCCESS or FAILURE, and exits with 1 on failure.
 */
package org.jenkinsci.plugins.vines;

import com.cloudbees.plugins.credentials.CredentialsProvider;
import com.cloudbees.plugins.credentials.common.StandardListBoxModel;

import hudson.AbortException;
import hudson.EnvVars;
import hudson.FilePath;
import hudson.Launcher;
import hudson.Util;
import hudson.model.Run;
import hudson.model.TaskListener;
import hudson.util.FormValidation;
import hudson.util.Secret;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import jenkins.model.Jenkins;

import org.jenkinsci.plugins.plaincredentials.impl.StringCredentialsImpl;

/**
 * The host's part, as Jenkins would play it: takes the step's form fields as name=value arguments
 * and credential=ID:SECRET, shows the form's checks to an administrator, then runs the step on a
 * build under target/example.
 */
public final class VinesScanExample {
    public static void main(String[] args) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String arg : args) {
            // The limit of 2 lets a value contain '='. An argument with no '=' leaves kv[1] out of
            // bounds and throws.
            String[] kv = arg.split("=", 2);
            if (kv[0].equals("credential")) {
                // Splits only at the first ':', so the secret may itself contain ':'.
                String[] c = kv[1].split(":", 2);
                CredentialsProvider.STORE.put(c[0], new StringCredentialsImpl(c[0], Secret.fromString(c[1])));
            } else {
                form.put(kv[0], kv[1]);
            }
        }
        // Without this permission, doFillCredentialsIdItems with a null item would list only the
        // empty option.
        Jenkins.get().permissions.add(Jenkins.ADMINISTER);
        VinesScanBuilder.DescriptorImpl d = new VinesScanBuilder.DescriptorImpl();
        System.out.println(d.getDisplayName());
        FormValidation v = d.doCheckTargetUrl(form.get("targetUrl"));
        System.out.println("targetUrl: " + v.kind + (v.getMessage() == null ? "" : " (" + v.getMessage() + ")"));
        System.out.println("credentials: " + d.doFillCredentialsIdItems(null, form.get("credentialsId")).stream()
                .map(StandardListBoxModel.Option::value).collect(Collectors.toList()));

        // Stapler's annotation processor records the constructor's parameter names in this file.
        Properties names = new Properties();
        try (InputStream in = VinesScanBuilder.class.getResourceAsStream("VinesScanBuilder.stapler")) { names.load(in); }
        // The names in the resource are matched index by index to this constructor's parameter
        // types.
        Constructor<?> ctor = VinesScanBuilder.class.getConstructors()[0];
        String[] params = names.getProperty("constructor").split(",");
        Object[] values = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            // s is the raw form value, or null when the field was not given. n is the trimmed
            // value, or null when it is blank.
            String s = form.get(params[i]), n = Util.fixEmptyAndTrim(s);
            Class<?> t = ctor.getParameterTypes()[i];
            // Strings are passed untrimmed. Blank or missing numbers become 0, and "cvssCutoff=
            // 7.5 " gives 7.5. Booleans are parsed from the untrimmed value, so " true" with a
            // leading space gives false.
            values[i] = t == String.class ? s : t == int.class ? (n == null ? 0 : Integer.parseInt(n))
                    : t == double.class ? (n == null ? 0.0 : Double.parseDouble(n)) : Boolean.parseBoolean(s);
        }
        VinesScanBuilder step = (VinesScanBuilder) ctor.newInstance(values);

        TaskListener listener = () -> System.out;
        boolean ok = false;
        try {
            // Both paths are relative to the current working directory.
            step.perform(new Run<>(new File("target/example/build")), new FilePath(new File("target/example/workspace")),
                    new EnvVars(), new Launcher(), listener);
            ok = true;
        } catch (AbortException e) {
            System.out.println(e.getMessage());
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
        System.out.println(ok ? "Finished: SUCCESS" : "Finished: FAILURE");
        // Exit code 1 lets a calling script detect failure. Success simply returns from main.
        if (!ok) System.exit(1);
    }
}
