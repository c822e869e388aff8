package de.zalrevan.pto.search
