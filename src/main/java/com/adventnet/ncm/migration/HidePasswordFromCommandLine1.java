package com.adventnet.ncm.migration;

/** The password masking of the PostgreSQL migration: the same as HidePasswordFromCommandLine. */
public class HidePasswordFromCommandLine1 extends HidePasswordFromCommandLine {
}
