@NonNullByDefault
package com.bravetor.util.appverifier;

import ej.annotation.NonNullByDefault;
