# A stand-in SDK installer for the tests: "-d <folder>" names the folder it installs into.
[ "$1" = "-d" ] && mkdir -p "$2" && echo "OpenSTLinux SDK 6.0" > "$2/environment-setup"
