#!/bin/sh
# Stand-in for the site's script /common/usr/fesa/tools/scripts/generateConditionHeader.sh
# (-o <folder> <class>): writes <folder>/<class>msg.h from the class's conditions in the conditions
# database (the folder CONDITIONS_STORE); the work is done by Conditions.java next to this file.
exec java "$(dirname "$(readlink -f "$0")")/Conditions.java" header "$@"
