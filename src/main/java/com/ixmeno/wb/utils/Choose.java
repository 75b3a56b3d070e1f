package com.ixmeno.wb.utils;

/**
 * Declares no fields or methods.
 */
public class Choose 
{
}
