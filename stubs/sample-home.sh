#!/usr/bin/env bash
# Stand-in for a real installation: lays out in DIR a sample Oracle home (DIR/home, with its
# oraInst.loc), its central inventory (DIR/oraInventory) and sample patches (DIR/patches, a base
# directory DIR/base with a patch zip, and a base file DIR/base.txt), in the formats that the
# prereq module reads, with real absolute paths and this host's name.
# Usage: sample-home.sh DIR [rac]    rac: the home gets a node list of this host and localhost.
set -eu
[ $# -ge 1 ] || { echo "usage: $0 DIR [rac]" >&2; exit 2; }
mkdir -p "$1"
D=$(cd "$1" && pwd)
OH=$D/home

# patch DIR ID TYPE "BUGS" "PREREQ PATCHES" "EXECUTABLES" ACTION...
# An action is copy:<file>, archive:<object>, make or sql:<file>.
patch() {
  local dir=$1 id=$2 type=$3 bugs=$4 prereqs=$5 execs=$6 a f
  shift 6
  mkdir -p "$dir/etc/config" "$dir/files"
  {
    echo "<oneoff_inventory>"
    echo "  <reference_id number=\"$id\"/>"
    echo "  <patch_type value=\"$type\"/>"
    echo "  <base_bugs>"; for f in $bugs; do echo "    <bug number=\"$f\"/>"; done; echo "  </base_bugs>"
    echo "  <required_components>"
    echo "    <component internal_name=\"oracle.rdbms\" version=\"19.0.0.0.0\" opt_req=\"R\"/>"
    echo "  </required_components>"
    echo "  <os_platforms><platform id=\"226\" name=\"Linux x86-64\"/></os_platforms>"
    echo "  <executables>"; for f in $execs; do echo "    <executable path=\"%ORACLE_HOME%/$f\"/>"; done; echo "  </executables>"
    echo "  <prereq_patches>"; for f in $prereqs; do echo "    <patch number=\"$f\"/>"; done; echo "  </prereq_patches>"
    echo "</oneoff_inventory>"
  } > "$dir/etc/config/inventory.xml"
  {
    echo "<oneoff_actions>"
    for a in "$@"; do
      f=${a#*:}
      case $a in
        copy:*) echo "  <copy file_name=\"$f\" path=\"%ORACLE_HOME%/$(dirname "$f")\"/>" ;;
        archive:*) echo "  <archive name=\"libserver.a\" path=\"%ORACLE_HOME%/lib\" object_name=\"$f\"/>" ;;
        make) echo "  <make change_dir=\"%ORACLE_HOME%/rdbms/lib\" make_file=\"ins_rdbms.mk\" make_target=\"ioracle\"/>" ;;
        sql:*) echo "  <sql file_name=\"$f\"/>" ;;
      esac
      if [ "$a" != make ]; then
        mkdir -p "$dir/files/$(dirname "$f")"
        echo "patch $id: $f" > "$dir/files/$f"
      fi
    done
    echo "</oneoff_actions>"
  } > "$dir/etc/config/actions.xml"
}

# The Oracle home
mkdir -p "$OH"/{inventory/ContentsXML,inventory/oneoffs,oui/jlib,OPatch/jlib,jdk/bin,dbs,bin,lib,rdbms/lib,rdbms/admin}
cat > "$OH/inventory/ContentsXML/comps.xml" <<XML
<PRD_LIST>
  <TL_LIST><COMP NAME="oracle.server" VER="19.0.0.0.0"/></TL_LIST>
  <COMP_LIST>
    <COMP NAME="oracle.rdbms" VER="19.0.0.0.0"/>
    <COMP NAME="oracle.network" VER="19.0.0.0.0"/>
  </COMP_LIST>
</PRD_LIST>
XML
cat > "$OH/inventory/ContentsXML/oraclehomeproperties.xml" <<XML
<ORACLEHOME_INFO>
  <ARU_PLATFORM_INFO><ARU_ID>226</ARU_ID><ARU_ID_DESCRIPTION>Linux x86-64</ARU_ID_DESCRIPTION></ARU_PLATFORM_INFO>
</ORACLEHOME_INFO>
XML
echo "OUI_VERSION=12.2.0.7.0" > "$OH/oui/oraparam.ini"
echo "sample" > "$OH/OPatch/jlib/opatch.jar"
echo "sample" > "$OH/oui/jlib/OraPrereq.jar"
ln -sf "$(readlink -f "$(command -v java)")" "$OH/jdk/bin/java"
echo "db_name=ORCL" > "$OH/dbs/initORCL.ora"
echo "sample executable" > "$OH/bin/oracle"
chmod +x "$OH/bin/oracle"
for f in libx.so libpsu.so libdep.so libserver.a; do echo "original $f" > "$OH/lib/$f"; done
printf 'ioracle:\n\ttrue\n' > "$OH/rdbms/lib/ins_rdbms.mk"

# Installed patches: 1004 needs 1001; 1002 is a patch set update with sql actions
patch "$OH/inventory/oneoffs/1001" 1001 singleton "1001" "" "" copy:lib/libx.so
patch "$OH/inventory/oneoffs/1002" 1002 psu "1002 1003" "" "" copy:lib/libpsu.so sql:rdbms/admin/fix.sql
patch "$OH/inventory/oneoffs/1004" 1004 singleton "1004" "1001" "bin/oracle" copy:lib/libdep.so
mkdir -p "$OH/.patch_storage"/{1001,1002,1004}

# oraInst.loc and the central inventory
printf 'inventory_loc=%s\ninst_group=%s\n' "$D/oraInventory" "$(id -gn)" > "$OH/oraInst.loc"
mkdir -p "$D/oraInventory/ContentsXML" "$D/oraInventory/locks"
{
  echo "<INVENTORY><HOME_LIST>"
  echo "  <HOME NAME=\"OraDB19Home1\" LOC=\"$OH\" CRS=\"false\">"
  if [ "${2:-}" = rac ]; then
    echo "    <NODE_LIST><NODE NAME=\"$(hostname)\"/><NODE NAME=\"localhost\"/></NODE_LIST>"
  fi
  echo "  </HOME>"
  echo "</HOME_LIST></INVENTORY>"
} > "$D/oraInventory/ContentsXML/inventory.xml"

# Patches to apply
P=$D/patches
patch "$P/2001" 2001 singleton "2001" "" "bin/oracle" copy:lib/libnew.so archive:lib/kcb.o make  # fits the home
patch "$P/2002" 2002 singleton "2002" "" "" copy:lib/libx.so            # conflicts with installed 1001
patch "$P/2003" 2003 singleton "1001 2003" "" "" copy:lib/libx.so       # a superset of installed 1001
patch "$P/2004" 2004 psu "1002 1003 2004" "" "" copy:lib/libpsu.so     # holds every bug of installed psu 1002
patch "$P/2005" 2005 singleton "2005" "2001" "" copy:lib/libdep2.so    # needs 2001

# A base directory of two patch folders and a patch zip, and a base file naming the same three
mkdir -p "$D/base"
cp -r "$P/2001" "$P/2005" "$D/base/"
patch "$D/zip/2006" 2006 singleton "2006" "" "" copy:lib/libz.so
(cd "$D/zip" && jar cfM "$D/base/2006.zip" 2006)
printf '%s\n\n%s\n%s\n%s\n' "$D/base/2001" "$D/base/2005" "$D/base/2001" "$D/base/2006.zip" > "$D/base.txt"

echo "Oracle home: $OH (oraInst.loc: $OH/oraInst.loc)"
echo "Patches: $P/2001 ... $P/2005; base directory: $D/base; base file: $D/base.txt"
