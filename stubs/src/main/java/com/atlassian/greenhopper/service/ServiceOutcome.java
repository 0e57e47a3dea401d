// Stand-in for the host's API (Jira): the outcome of a Jira Software service call, its value or its errors.
package com.atlassian.greenhopper.service;

import com.atlassian.greenhopper.model.validation.ErrorCollection;

public class ServiceOutcome<T> {
    private final T value;
    private final ErrorCollection errors;

    public ServiceOutcome(T value, ErrorCollection errors) {
        this.value = value;
        this.errors = errors;
    }

    public T getValue() {
        return value;
    }

    public ErrorCollection getErrors() {
        return errors;
    }
}
