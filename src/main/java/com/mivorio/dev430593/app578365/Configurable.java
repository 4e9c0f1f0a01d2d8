/*
 * Marker interface: a Component type that declares no members of its own.
 */
package com.mivorio.dev430593.app578365;

public interface Configurable extends Component {}
