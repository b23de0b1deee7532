#!/usr/bin/env bash
# Builds the plug-in, assembles an Eclipse workbench from Debian's packages and Maven Central under
# target/host, installs the plug-in's bundle in it and launches it: on $DISPLAY, or on an Xvfb started
# here when there is none. The OSGi console listens on 127.0.0.1:${CONSOLE_PORT:-5577}.
# Usage: ./start.sh [extra JVM arguments]
set -euo pipefail
root=$(cd "$(dirname "$0")" && pwd)
host=$root/target/host
plugins=/usr/lib/eclipse/plugins
arch=$(uname -m)

debs="libeclipse-ui-ide-application-java libeclipse-wst-xml-ui-java libeclipse-wst-xsd-core-java libeclipse-xsd-java
 libeclipse-ui-console-java libeclipse-ui-forms-java libequinox-security-java libequinox-launcher-java
 libeclipse-search-java libeclipse-debug-ui-java libeclipse-ui-navigator-resources-java libeclipse-ui-browser-java
 libeclipse-wst-validation-ui-java libeclipse-emf-ecore-change-java libeclipse-emf-edit-java libequinox-event-java
 libeclipse-ui-themes-java libeclipse-e4-ui-swt-gtk-java libeclipse-e4-ui-progress-java libatinject-jsr330-api-java
 libsac-java libbatik-java libxerces2-java libxml-commons-resolver1.1-java libxz-java libjna-java libjna-platform-java
 libicu4j-java libcommons-jxpath-java libgtk-3-0 xvfb xdotool imagemagick xdg-utils telnet maven openjdk-17-jdk-headless git"
missing=$(for p in $debs; do dpkg -s "$p" >/dev/null 2>&1 || echo "$p"; done)
if [ -n "$missing" ]; then
  sudo=""; [ "$(id -u)" = 0 ] || sudo=sudo
  $sudo apt-get update -q && DEBIAN_FRONTEND=noninteractive $sudo apt-get install -y -q $missing
fi

(cd "$root" && mvn -q -B install -DskipTests)

# OSGi bundles from Maven Central, copied one by one (no transitive resolution)
central="org.eclipse.platform:org.eclipse.swt:3.122.0 org.eclipse.platform:org.eclipse.swt.gtk.linux.$arch:3.122.0
 org.eclipse.platform:org.eclipse.osgi.util:3.7.100 org.eclipse.platform:org.eclipse.equinox.console:1.4.500
 org.apache.felix:org.apache.felix.scr:2.2.4 org.apache.felix:org.apache.felix.gogo.runtime:1.1.6
 org.apache.felix:org.apache.felix.gogo.shell:1.1.4 org.apache.felix:org.apache.felix.gogo.command:1.1.2
 org.osgi:org.osgi.service.prefs:1.1.2 org.osgi:org.osgi.service.event:1.4.1 org.osgi:org.osgi.service.component:1.5.0
 org.osgi:org.osgi.service.cm:1.6.1 org.osgi:org.osgi.service.device:1.1.1 org.osgi:org.osgi.service.metatype:1.4.1
 org.osgi:org.osgi.service.provisioning:1.2.0 org.osgi:org.osgi.service.upnp:1.2.1 org.osgi:org.osgi.service.useradmin:1.1.1
 org.osgi:org.osgi.service.wireadmin:1.0.2 org.osgi:org.osgi.util.promise:1.2.0 org.osgi:org.osgi.util.function:1.2.0
 org.osgi:org.osgi.util.measurement:1.0.2 org.osgi:org.osgi.util.position:1.0.1 org.osgi:org.osgi.util.xml:1.0.2
 jakarta.annotation:jakarta.annotation-api:1.3.5 javax.servlet:javax.servlet-api:3.1.0
 org.bouncycastle:bcprov-jdk18on:1.72 org.bouncycastle:bcpg-jdk18on:1.72 org.bouncycastle:bcutil-jdk18on:1.72"
mkdir -p "$host/central" "$host/configuration" "$host/workspace"
for gav in $central; do
  IFS=: read -r g a v <<< "$gav"
  [ -f "$host/central/$a-$v.jar" ] || mvn -q -B org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy -Dartifact="$gav" -DoutputDirectory="$host/central" -Dmdep.overWriteIfNewer=false
done

javajars="atinject-jsr330-api-1.0 sac batik-css batik-util batik-i18n batik-gui-util xercesImpl-2.12.0 xml-resolver-1.2
 xz-1.9 jna-5.13.0 jna-platform-5.13.0 icu4j-60.2 commons-jxpath"
jars=$(ls "$plugins"/*.jar | grep -v -e '/org.eclipse.equinox.console_' -e '/org.eclipse.equinox.simpleconfigurator_')
jars="$jars $(ls "$host"/central/*.jar) $(for j in $javajars; do echo /usr/share/java/$j.jar; done)"
jars="$jars $root/003_plugin/target/plugin-1.0.0.jar $root/stubs/eclipse/target/stubs-eclipse-1.0.0.jar"

header() { { unzip -p "$1" META-INF/MANIFEST.MF 2>/dev/null | tr -d '\r' | grep -i "^$2:" | head -1 || true; } | sed 's/^[^:]*: *//; s/;.*//'; }
bundles=""
for j in $jars; do
  bsn=$(header "$j" Bundle-SymbolicName)
  case "$bsn" in ""|org.eclipse.osgi) continue;; esac
  entry="reference:file:$(readlink -f "$j")"
  if [ -z "$(header "$j" Fragment-Host)" ]; then
    case "$bsn" in
      org.eclipse.equinox.common|org.apache.felix.scr|org.eclipse.equinox.event) entry="$entry@2:start";;
      org.eclipse.core.runtime|org.eclipse.equinox.console|org.apache.felix.gogo.*|fesa.plugin.ui) entry="$entry@start";;
    esac
  fi
  bundles="$bundles${bundles:+,}$entry"
done
cat > "$host/configuration/config.ini" <<EOF
osgi.framework=file:$plugins/org.eclipse.osgi_3.18.200.jar
osgi.bundles=$bundles
osgi.bundles.defaultStartLevel=4
osgi.configuration.cascaded=false
eclipse.application=org.eclipse.ui.ide.workbench
EOF

# the conditions stand-ins (stubs/conditions) where the code runs them, and the /common folders of the deployment code
sudo=""; [ "$(id -u)" = 0 ] || sudo=sudo
$sudo mkdir -p /common/usr/fesa/tools/scripts /common/usr/fesa/binary-repository/deploy-units /common/export/fesa/local \
  /common/export/nfsinit /common/tftp/csco/pxe/pxelinux.cfg
$sudo ln -sfn "$root/stubs/conditions/generateConditionHeader.sh" /common/usr/fesa/tools/scripts/generateConditionHeader.sh
export PATH="$root/stubs/conditions:$PATH" CONDITIONS_STORE="${CONDITIONS_STORE:-$root/target/conditions}"

# the release: the group its install command gives delivered files (LabParameters.INSTALL_COMMAND, "-g fesa"), with
# this user in it (from the next login on); the folders of the release location /common/export/fesa/ (classes in
# fesa-equipment, FECs in local) and the FEC configuration files of each framework version (global/etc/fesa)
getent group fesa >/dev/null || $sudo groupadd fesa
[ -z "$sudo" ] || id -nG "$(id -un)" | grep -qw fesa || $sudo usermod -aG fesa "$(id -un)"
$sudo mkdir -p /common/export/fesa/fesa-equipment /common/export/fesa/global/etc
$sudo ln -sfn "$root/stubs/framework/global/etc/fesa" /common/export/fesa/global/etc/fesa

# the host names of the code reach the stand-in servers on loopback through this hosts file
hosts=$root/target/hosts
echo "127.0.0.1 localhost $(hostname) db-int.example db-pro.example" > "$hosts"
echo "127.0.0.1 release-db.example" >> "$hosts"
pids=""
trap 'kill $pids 2>/dev/null' EXIT

# the remote of the projects: one bare git repository per project kind, a branch per project
remote=$host/remote
for kind in classes deploy-units; do
  [ -d "$remote/$kind.git" ] || git init -q --bare "$remote/$kind.git"
done

if [ -z "${DISPLAY:-}" ]; then
  export DISPLAY=:77
  Xvfb :77 -screen 0 1600x1000x24 >/dev/null 2>&1 &
  pids="$pids $!"
  sleep 1
fi
# the configuration database stand-in (INT and PRO, https on port 443); it writes the trust store on its first start
configdb=$root/target/configdb
java -Djdk.net.hosts.file="$hosts" -cp "$root/stubs/configdb/target/classes" cern.fesa.stubs.configdb.ConfigurationDatabase "$configdb" \
  > "$root/target/configdb.log" 2>&1 &
pids="$pids $!"
for _ in $(seq 50); do grep -q "^Configuration database on" "$root/target/configdb.log" && break; sleep 0.2; done
# the release database stand-in (http on port 8080 of release-db.example), over target/releasedb
java -Djdk.net.hosts.file="$hosts" -cp "$root/stubs/releasedb/target/classes" cern.fesa.stubs.releasedb.ReleaseDatabase "$root/target/releasedb" \
  > "$root/target/releasedb.log" 2>&1 &
pids="$pids $!"
# the secure storage of the credentials: a keyring of the host, encrypted with a password file of its own
# (the host has no secure-storage password provider)
[ -f "$host/secure-storage.password" ] || head -c 24 /dev/urandom | base64 > "$host/secure-storage.password"
java -Dosgi.console=127.0.0.1:${CONSOLE_PORT:-5577} -Djdk.net.hosts.file="$hosts" -Djavax.net.ssl.trustStore="$configdb/truststore.jks" \
  -Dfesa.framework.location="$root/stubs/framework" -Dfesa.timing.location="$root/stubs/framework/timing" \
  -Dfesa.navigator.location="$root/stubs/explorer/fex" -Dfesa.navigator.release.location="$host/fex" \
  -Dfesa.repository.url.classes="file://$remote/classes.git" -Dfesa.repository.url.deployunits="file://$remote/deploy-units.git" "$@" \
  -jar "$plugins/org.eclipse.equinox.launcher_1.6.400.jar" -configuration "file:$host/configuration" \
  -data "$host/workspace" -application org.eclipse.ui.ide.workbench -consoleLog -noSplash -clean \
  -eclipse.keyring "$host/secure_storage" -eclipse.password "$host/secure-storage.password"
