/*
 * Contract for objects that accept and expose a Configuration subtype.
 */
package com.ec.revn.util.model.config;

public interface IConfigurable<T extends Configuration> {

    void config(T configuration);

    T getConfig();
}
