#!/usr/bin/env bash
# Copies src/main/java into BUILD_DIR/build-src, leaving out the first-commit files listed in
# tools/excluded-sources.txt (the one list of files that don't compile yet; it only shrinks).
# Usage: prepare-sources.sh BUILD_DIR PROJECT_DIR
set -euo pipefail
BUILD_DIR=$1; PROJECT=$2
OUT=$BUILD_DIR/build-src
LIST=${EXCLUDED_SOURCES:-$PROJECT/tools/excluded-sources.txt}
rm -rf "$OUT"; mkdir -p "$OUT"
(cd "$PROJECT/src/main/java" && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's#^\./##' | sort) > "$BUILD_DIR/all-sources.txt"
{ grep -v '^#' "$LIST" || true; } | sed '/^$/d' | sort -u > "$BUILD_DIR/excluded.sorted"
comm -23 "$BUILD_DIR/all-sources.txt" "$BUILD_DIR/excluded.sorted" > "$BUILD_DIR/included.txt"
(cd "$PROJECT/src/main/java" && tar cf - -T "$BUILD_DIR/included.txt") | (cd "$OUT" && tar xf -)
echo "sources: $(wc -l < "$BUILD_DIR/included.txt") of $(wc -l < "$BUILD_DIR/all-sources.txt") in the build"
