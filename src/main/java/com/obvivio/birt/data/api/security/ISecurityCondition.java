package com.obvivio.birt.data.api.security;

/**
 * A condition of a security assignment.
 */
public interface ISecurityCondition
{
}
