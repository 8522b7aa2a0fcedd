package com.example.core.theme

// Lower-case names used by some files for the same colours (a file of their own, since both
// spellings compile to the same getter name).
val leloPrimary = LeloPrimary
val leloSecondary = LeloSecondary
val leloBackground = LeloBackground
val leloBorder = LeloBorder
val leloSuccess = LeloSuccess
