package it.fenletec.gea5.rest.entities;

import com.google.gson.annotations.Expose;

/**
 * Envelope of every answer of the company server: the payload is in data.
 */
public class ApiResponse<T> {

    @Expose public T data;
}
