/*
 * Names the three server environments: development, integration and production.
 */
package com.solmeria.passepartout.enums;

public enum SCKServerDomain
{
    SolmeriaServerDevelopment,
    SolmeriaServerIntegration,
    SolmeriaServerProduction
}
