#!/usr/bin/env bash
# Maven puts no AAR on a class path: fetch each AAR the build needs, unpack its classes.jar and
# install that as a plain jar under the group "local.aar", which the pom depends on.
set -euo pipefail
repo=${MAVEN_REPO:-$HOME/.m2/repository}
tmp=$(mktemp -d)
install_aar() { # group artifact version
  local g=$1 a=$2 v=$3
  [ -f "$repo/local/aar/$a-classes/$v/$a-classes-$v.jar" ] && return 0
  mvn -q -B dependency:get -Dartifact="$g:$a:$v:aar" -Dtransitive=false
  unzip -o -q -j "$repo/${g//.//}/$a/$v/$a-$v.aar" classes.jar -d "$tmp/$a"
  mvn -q -B install:install-file -Dfile="$tmp/$a/classes.jar" -DgroupId=local.aar \
    -DartifactId="$a-classes" -Dversion="$v" -Dpackaging=jar -DgeneratePom=true
}
install_aar com.android.support support-compat 28.0.0
install_aar com.google.ar core 1.56.0
install_aar androidx.test monitor 1.8.0
rm -rf "$tmp"
