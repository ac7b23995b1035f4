#include <stdio.h>

int main(int argc, char **argv) {
  if (argc > 1)
    printf("Hello, %s!\n", argv[1]);
  else
    printf("Hello, coverage!\n");
  return 0;
}
