package com.vellelia.yigo.parser;

/** Stands in for the host app framework's expression executor, handed to each function call. */
public interface IExecutor {
}
