package com.mivorio.dev430593.app578365;

/**
 * Base of the component markers; adds no methods.
 */
public interface Component {}
