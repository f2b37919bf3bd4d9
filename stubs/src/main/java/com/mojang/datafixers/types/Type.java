// Stand-in for DataFixerUpper's Type: a data-fixer type description (only carried; the stand-in runs no data fixers).
package com.mojang.datafixers.types;

public abstract class Type<A> { }
